package com.melvovan.privatefinance.recognition.android

/** What the weight-pack section shows: the imported packs and the last store status. */
data class ExternalWeightPackSnapshot(
    val supported: Boolean = true,
    val packs: List<ExternalWeightPackSlotView> = emptyList(),
    val lastStatus: String = "",
)

/** One imported pack as a row of the section; loadSucceeded only for the selected pack the runtime loaded. */
data class ExternalWeightPackSlotView(
    val id: String,
    val version: String,
    val runtime: String,
    val displayName: String?,
    val selected: Boolean,
    val loadSucceeded: Boolean,
)
