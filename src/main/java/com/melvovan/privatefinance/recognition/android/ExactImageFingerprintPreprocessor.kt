package com.melvovan.privatefinance.recognition.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a screenshot into a small normalized image whose bytes survive re-encoding: scaled to a
 * fixed width, grey, and quantized. The bytes key exact and similar memories; the image itself is
 * never stored. Layout: "NIM1", width and height as big-endian ints, then one byte per pixel.
 */
class ExactImageFingerprintPreprocessor(context: Context) {
    private val resolver = context.applicationContext.contentResolver

    /** Throws when the image cannot be read or decoded. */
    suspend fun prepare(imageRef: String): ByteArray = withContext(Dispatchers.IO) {
        val uri = Uri.parse(imageRef)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri).use { requireNotNull(it) { "无法打开图片" }; BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法解码图片" }
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= WIDTH * 4) sample *= 2
        val decoded = resolver.openInputStream(uri).use { stream ->
            BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IllegalArgumentException("无法解码图片")
        val height = (decoded.height.toLong() * WIDTH / decoded.width).toInt().coerceIn(1, WIDTH * 4)
        val scaled = Bitmap.createScaledBitmap(decoded, WIDTH, height, true)
        val pixels = IntArray(WIDTH * height)
        scaled.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, height)
        if (scaled !== decoded) scaled.recycle()
        decoded.recycle()
        val out = ByteBuffer.allocate(HEADER + pixels.size).put(MAGIC).putInt(WIDTH).putInt(height)
        pixels.forEach { argb ->
            val grey = (299 * (argb shr 16 and 0xFF) + 587 * (argb shr 8 and 0xFF) + 114 * (argb and 0xFF)) / 1000
            out.put((grey and 0xF8).toByte())
        }
        out.array()
    }

    companion object {
        const val WIDTH = 64
        internal val MAGIC = "NIM1".toByteArray()
        internal const val HEADER = 12
    }
}

/** Reads the normalized image that ExactImageFingerprintPreprocessor writes. */
object ExactImagePixels {
    /** Width and height, or null for bytes that are not a normalized image. */
    fun size(normalizedImage: ByteArray): Pair<Int, Int>? {
        if (normalizedImage.size < ExactImageFingerprintPreprocessor.HEADER ||
            !normalizedImage.copyOfRange(0, 4).contentEquals(ExactImageFingerprintPreprocessor.MAGIC)
        ) return null
        val buffer = ByteBuffer.wrap(normalizedImage, 4, 8)
        val width = buffer.int
        val height = buffer.int
        if (width <= 0 || height <= 0 || normalizedImage.size.toLong() != ExactImageFingerprintPreprocessor.HEADER + width.toLong() * height) return null
        return width to height
    }

    /** The grey value (0..255) at (x, y); the caller keeps x and y inside size(). */
    internal fun grey(normalizedImage: ByteArray, width: Int, x: Int, y: Int): Int =
        normalizedImage[ExactImageFingerprintPreprocessor.HEADER + y * width + x].toInt() and 0xFF
}
