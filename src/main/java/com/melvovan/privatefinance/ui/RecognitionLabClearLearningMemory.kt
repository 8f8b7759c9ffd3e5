package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to clearLearningMemory; its descriptor must match the internal JVM
 * name.
 */
internal class RecognitionLabClearLearningMemory(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java,
    "clearLearningMemory",
    "clearLearningMemory\$app_experimentalDebug()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as MainViewModel).clearLearningMemory()
    }
}
