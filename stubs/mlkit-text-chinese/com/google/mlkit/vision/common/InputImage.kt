/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), with only the member
 * MlKitChineseOcrEngine calls. The Chinese text recognizer it feeds is not served, so the whole
 * stand-in in stubs/mlkit-text-chinese hands the image on to Debian's tesseract instead.
 */
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

class InputImage private constructor(internal val file: File) {
    companion object {
        /** Copies the image behind [imageUri] into the cache directory, where tesseract reads it. */
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, imageUri: Uri): InputImage {
            val input = context.contentResolver.openInputStream(imageUri) ?: throw IOException("无法读取图片")
            val file = File.createTempFile("ocr-", ".img", context.cacheDir)
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            return InputImage(file)
        }
    }
}
