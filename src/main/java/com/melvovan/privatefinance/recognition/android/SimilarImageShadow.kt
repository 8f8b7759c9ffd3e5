package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.ReviewedCosmeticRegionManifest
import com.melvovan.privatefinance.recognition.core.SimilarFeatures
import java.security.MessageDigest

/**
 * Similar-image features of a normalized screenshot. The recognized text is the protected part
 * and must match exactly; the cosmetic part (the 9×8 region, or the whole image scaled to 9×8
 * without one) gives a 64-bit difference hash, so a changed banner or clock still counts as similar.
 */
object SimilarImageShadow {
    /** Throws when the bytes are not a normalized image, or the region misses the image or its page anchor. */
    fun features(localInput: RecognitionInput, normalizedImage: ByteArray, region: ReviewedCosmeticRegion?): SimilarFeatures {
        val (width, height) = requireNotNull(ExactImagePixels.size(normalizedImage)) { "不是规范化图像" }
        val reviewVersion = region?.reviewVersion ?: ReviewedCosmeticRegionManifest.V1.reviewVersion
        if (region != null) {
            require(region.fits(width, height)) { "装饰区域超出图像" }
            require(region.pageAnchor in localInput.text) { "当前页面没有锚点：${region.pageAnchor}" }
        }
        val grid: (Int, Int) -> Int = if (region != null) {
            { x, y -> ExactImagePixels.grey(normalizedImage, width, region.left + x, region.top + y) }
        } else {
            { x, y -> cellMean(normalizedImage, width, height, x, y) }
        }
        var hash = 0L
        for (y in 0 until HandTestCosmeticRegion.HEIGHT) {
            for (x in 0 until HandTestCosmeticRegion.WIDTH - 1) {
                hash = (hash shl 1) or if (grid(x, y) > grid(x + 1, y)) 1L else 0L
            }
        }
        val text = localInput.text.filterNot(Char::isWhitespace)
        val digest = MessageDigest.getInstance("SHA-256").digest("$reviewVersion\u0000${localInput.source.name}\u0000$text".toByteArray())
        return SimilarFeatures(digest.joinToString("") { "%02x".format(it) }, hash, reviewVersion)
    }

    /** No reviewed region ships with the app yet, so only a hand-tested one applies. */
    fun acceptedRegion(): ReviewedCosmeticRegion? = null

    fun regionFits(normalizedImage: ByteArray, region: ReviewedCosmeticRegion): Boolean =
        ExactImagePixels.size(normalizedImage)?.let { (width, height) -> region.fits(width, height) } ?: false

    /** Mean grey of one cell when the whole image is split into a 9×8 grid. */
    private fun cellMean(image: ByteArray, width: Int, height: Int, cellX: Int, cellY: Int): Int {
        val x0 = cellX * width / HandTestCosmeticRegion.WIDTH
        val x1 = maxOf(x0 + 1, (cellX + 1) * width / HandTestCosmeticRegion.WIDTH)
        val y0 = cellY * height / HandTestCosmeticRegion.HEIGHT
        val y1 = maxOf(y0 + 1, (cellY + 1) * height / HandTestCosmeticRegion.HEIGHT)
        var sum = 0
        for (y in y0 until minOf(y1, height)) for (x in x0 until minOf(x1, width)) sum += ExactImagePixels.grey(image, width, x, y)
        return sum / ((minOf(x1, width) - x0) * (minOf(y1, height) - y0))
    }
}
