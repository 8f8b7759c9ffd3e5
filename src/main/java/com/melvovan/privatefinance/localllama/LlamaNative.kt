/*
 * Kotlin bindings to a native model library: load text and projector models, generate from a
 * prompt alone or with RGB image bytes, optionally streaming tokens to a callback, then cancel or
 * unload.
 */
package com.melvovan.privatefinance.localllama

object LlamaNative {
    /**
     * Object initialization loads the library before any external function can run.
     */
    init {
        System.loadLibrary("local_llama_jni")
    }

    fun interface TokenCallback {
        fun onToken(token: String)
    }

    @JvmStatic
    external fun nativeLoad(textModelPath: String, projectorModelPath: String, contextSize: Int, threads: Int): String

    @JvmStatic
    external fun nativeGenerateText(prompt: String, maxTokens: Int, generation: Long, callback: TokenCallback?): String

    @JvmStatic
    external fun nativeGenerate(
        prompt: String,
        rgb: ByteArray,
        width: Int,
        height: Int,
        maxTokens: Int,
        generation: Long,
        callback: TokenCallback?
    ): String

    @JvmStatic
    external fun nativeCancel(generation: Long)

    @JvmStatic
    external fun nativeUnload()
}
