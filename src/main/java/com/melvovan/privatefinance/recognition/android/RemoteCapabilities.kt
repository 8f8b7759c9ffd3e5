/*
 * Serializable record of a remote server's protocol, identity, capabilities, byte limits and
 * whether it retains inputs.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

@Serializable
data class RemoteCapabilities(
    val protocol_version: String,
    val server_identity: String,
    val capabilities: List<String>,
    val max_body_bytes: Long,
    val max_output_bytes: Long,
    val retains_inputs: Boolean,
)
