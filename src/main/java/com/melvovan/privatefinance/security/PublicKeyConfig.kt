/*
 * Serializable record holding a key identifier, algorithm name and PEM-encoded public key text.
 */
package com.melvovan.privatefinance.security

import kotlinx.serialization.Serializable

@Serializable
data class PublicKeyConfig(
    val key_id: String,
    val algorithm: String,
    val pem: String,
)
