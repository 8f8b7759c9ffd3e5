package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to refreshAccessibilityHandTest; its descriptor must match the
 * internal JVM name.
 */
internal class RecognitionLabRefreshHandTest(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java,
    "refreshAccessibilityHandTest",
    "refreshAccessibilityHandTest\$app_experimentalDebug()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as MainViewModel).refreshAccessibilityHandTest()
    }
}
