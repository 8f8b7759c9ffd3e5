/*
 * Serializable list of profiles and an optional active id, both empty by default.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

@Serializable
data class ProfileBook(
    val profiles: List<RemoteModelProfile> = emptyList(),
    val activeId: String? = null,
)
