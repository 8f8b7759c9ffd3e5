package com.melvovan.privatefinance.recognition.android

/**
 * A 9×8 decorative block of the normalized screenshot, entered and checked by hand: its top-left
 * corner in normalized pixels and a page anchor, a text that must be on the page for it to apply.
 */
data class HandTestCosmeticRegion(val left: Int, val top: Int, val pageAnchor: String) {
    init {
        require(left >= 0 && top >= 0) { "左上角坐标不能为负" }
        require(pageAnchor.isNotBlank() && pageAnchor.length <= 40) { "页面锚点需为 1 到 40 个字符" }
    }

    fun fits(width: Int, height: Int): Boolean = left + WIDTH <= width && top + HEIGHT <= height

    /** Memories cut with another region never match this one, so the version names the region itself. */
    fun toReviewed() = ReviewedCosmeticRegion(left, top, pageAnchor, "hand-test/1:$left,$top:$pageAnchor")

    companion object {
        const val WIDTH = 9
        const val HEIGHT = 8
    }
}

/** A cosmetic region in the form SimilarImageShadow cuts features with; reviewVersion tags the features. */
data class ReviewedCosmeticRegion(val left: Int, val top: Int, val pageAnchor: String, val reviewVersion: String) {
    fun fits(width: Int, height: Int): Boolean =
        left >= 0 && top >= 0 && left + HandTestCosmeticRegion.WIDTH <= width && top + HandTestCosmeticRegion.HEIGHT <= height
}

/** The experimental live-suppression switch and the hand-tested region it needs. */
data class ExperimentalSimilarSuppressState(
    val liveSuppressEnabled: Boolean = false,
    val savedRegion: HandTestCosmeticRegion? = null,
)
