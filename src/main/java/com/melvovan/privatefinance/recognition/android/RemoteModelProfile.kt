/*
 * Serializable record of a remote model server; defaults let records with missing fields still
 * decode.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

@Serializable
data class RemoteModelProfile(
    val id: String,
    val label: String = "",
    val modelName: String = "",
    val endpoint: String = "",
    val responsesApi: Boolean = false,
    val customModel: Boolean = false,
    val serverIdentity: String = "",
    val authorized: Boolean = false,
    val authorizationGeneration: Long = 0,
    val createdAt: Long = 0,
) {
    /**
     * Only id, model name and endpoint must be non-blank.
     */
    val isComplete: Boolean
        get() = id.isNotBlank() && modelName.isNotBlank() && endpoint.isNotBlank()

    /**
     * Uses the label, then the model name, then the id: a blank label with model name "m" gives
     * "m".
     */
    fun displayName(): String = label.ifBlank { modelName.ifBlank { id } }
}
