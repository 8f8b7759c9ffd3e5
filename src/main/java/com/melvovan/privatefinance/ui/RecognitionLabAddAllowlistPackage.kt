package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to addAccessibilityAllowlistPackage; its descriptor must match the
 * internal member's JVM name.
 */
internal class RecognitionLabAddAllowlistPackage(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java,
    "addAccessibilityAllowlistPackage",
    "addAccessibilityAllowlistPackage\$app_experimentalDebug()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as MainViewModel).addAccessibilityAllowlistPackage()
    }
}
