/*
 * Runs on-device Chinese text recognition on an image given as a URI string and returns its text
 * with located blocks, or an empty result carrying a Chinese error message. recognize first checks
 * the file size and the image bounds on the IO dispatcher without loading pixels, then builds an
 * InputImage and feeds it to a newly created recognizer whose task callbacks resume the suspended
 * coroutine. A timeout turns slow recognition into an error result, and the recognizer is closed
 * on every path out of the try.
 */
package com.melvovan.privatefinance.recognition.android

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.melvovan.privatefinance.recognition.core.OcrEngine
import com.melvovan.privatefinance.recognition.core.OcrResult
import com.melvovan.privatefinance.recognition.core.TextEvidence
import kotlin.coroutines.resume
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class MlKitChineseOcrEngine(
    private val context: Context,
) : OcrEngine {
    override val version: String = "mlkit-chinese-16.0.1"

    override suspend fun recognize(imageRef: String): OcrResult {
        val uri = Uri.parse(imageRef)
        val validation = withContext(Dispatchers.IO) {
            // The byte-size check only runs when the provider returns a descriptor with a known
            // length; otherwise the flow goes straight to the bounds check.
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                if (descriptor.length > MAX_IMAGE_BYTES) return@withContext null to "图片超过 12 MB"
            }
            // With inJustDecodeBounds, decodeStream only fills outWidth and outHeight and
            // allocates no bitmap, so the size check can run before the full image is loaded.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val input = context.contentResolver.openInputStream(uri)
                ?: return@withContext null to "无法读取图片"
            input.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            bounds to null
        }
        if (validation.second != null) return OcrResult("", emptyList(), validation.second)
        val bounds = requireNotNull(validation.first)
        if (
            bounds.outWidth <= 0 ||
            bounds.outHeight <= 0 ||
            bounds.outWidth.toLong() * bounds.outHeight > MAX_IMAGE_PIXELS
        ) {
            return OcrResult("", emptyList(), "图片尺寸无效或超过 2000 万像素")
        }
        val image = withContext(Dispatchers.IO) {
            InputImage.fromFilePath(context, uri)
        }
        val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())

        return try {
            withTimeout(OCR_TIMEOUT_MS) {
                suspendCancellableCoroutine { continuation ->
                    recognizer.process(image)
                        .addOnSuccessListener { result ->
                            if (continuation.isActive) {
                                val fullText = result.text
                                // The cursor moves repeated block texts to later occurrences: if
                                // the same text appears twice, the second search starts after the
                                // first match. A text found nowhere falls back to its first
                                // occurrence, or to offset 0 if it is absent.
                                var cursor = 0
                                val blocks = result.textBlocks.mapNotNull { block ->
                                    val text = block.text.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                                    val start = fullText.indexOf(text, cursor).takeIf { it >= 0 }
                                        ?: fullText.indexOf(text).coerceAtLeast(0)
                                    cursor = start + text.length
                                    TextEvidence(text, start, cursor)
                                }
                                continuation.resume(OcrResult(fullText, blocks))
                            }
                        }
                        .addOnFailureListener { error ->
                            if (continuation.isActive) {
                                continuation.resume(OcrResult("", emptyList(), error.message ?: "OCR 失败"))
                            }
                        }
                }
            }
        } catch (_: TimeoutCancellationException) {
            OcrResult("", emptyList(), "OCR 超过 30 秒")
        } finally {
            recognizer.close()
        }
    }

    private companion object {
        const val OCR_TIMEOUT_MS = 30_000L
        const val MAX_IMAGE_BYTES = 12L * 1024 * 1024
        const val MAX_IMAGE_PIXELS = 20_000_000L
    }
}
