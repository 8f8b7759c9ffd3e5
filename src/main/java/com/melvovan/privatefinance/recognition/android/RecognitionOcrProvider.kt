/*
 * Always reports OCR as available and builds a new MlKitChineseOcrEngine from the given context on
 * each call.
 */
package com.melvovan.privatefinance.recognition.android

import android.content.Context
import com.melvovan.privatefinance.recognition.core.OcrEngine

object RecognitionOcrProvider : OcrProviderContract {
    override val available: Boolean = true

    override fun create(context: Context): OcrEngine = MlKitChineseOcrEngine(context)
}
