/*
 * Stand-in for ML Kit's ChineseTextRecognizerOptions (not served); see stubs/mlkit-text-chinese.
 * It names the tesseract languages: simplified Chinese with English for Latin text and digits.
 */
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor() {
    internal val tesseractLanguages = "chi_sim+eng"

    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
