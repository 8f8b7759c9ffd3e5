/*
 * Decodes remote text evidence and converts it to core TextEvidence, passing the span through
 * unchanged and turning a coordinate list into an image box.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.ImageEvidenceBox
import com.melvovan.privatefinance.recognition.core.TextEvidence
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only field and box may be missing from the JSON, and they then stay null.
 */
@Serializable
data class RemoteEvidenceDto(
    val text: String,
    val start: Int,
    @SerialName("end_exclusive") val endExclusive: Int,
    val field: String? = null,
    val box: List<Int>? = null,
) {
    // A box is only used when it has exactly four coordinates.
    fun toCore(): TextEvidence = TextEvidence(
        text = text,
        start = start,
        endExclusive = endExclusive,
        field = field,
        box = box?.takeIf { it.size == 4 }?.let { ImageEvidenceBox(it[0], it[1], it[2], it[3]) },
    )
}
