/*
 * A serializable envelope holding a key id, wrapped key, IV, ciphertext, the ciphertext's SHA-256
 * and an algorithm label.
 */
package com.melvovan.privatefinance.security

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedEnvelope(
    val version: Int = 1,
    val key_id: String,
    val wrapped_key: String,
    val iv: String,
    val ciphertext: String,
    val ciphertext_sha256: String,
    val algorithm: String = "RSA-OAEP-256+A256GCM",
)
