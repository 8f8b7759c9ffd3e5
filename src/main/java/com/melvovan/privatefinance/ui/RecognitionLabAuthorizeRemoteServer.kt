package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to authorizeRemoteServer; its descriptor must match the internal JVM
 * name.
 */
internal class RecognitionLabAuthorizeRemoteServer(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java,
    "authorizeRemoteServer",
    "authorizeRemoteServer\$app_experimentalDebug()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as MainViewModel).authorizeRemoteServer()
    }
}
