package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to probeRemoteCapabilities; its descriptor must match the internal
 * JVM name.
 */
internal class RecognitionLabProbeRemoteCapabilities(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java,
    "probeRemoteCapabilities",
    "probeRemoteCapabilities\$app_experimentalDebug()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as MainViewModel).probeRemoteCapabilities()
    }
}
