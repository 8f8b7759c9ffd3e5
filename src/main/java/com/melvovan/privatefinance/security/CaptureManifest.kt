/*
 * A serializable capture record whose snake_case property names become the serialized keys: name,
 * content type, source, capture time, SHA-256 and data.
 */
package com.melvovan.privatefinance.security

import kotlinx.serialization.Serializable

@Serializable
internal data class CaptureManifest(
    val name: String,
    val content_type: String,
    val source: String,
    val captured_at: String,
    val sha256: String,
    val data: String,
)
