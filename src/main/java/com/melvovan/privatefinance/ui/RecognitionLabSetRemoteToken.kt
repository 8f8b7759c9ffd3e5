package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 with a String parameter; the arity and descriptor must agree with setRemoteTokenInput's
 * signature.
 */
internal class RecognitionLabSetRemoteToken(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java,
    "setRemoteTokenInput",
    "setRemoteTokenInput\$app_experimentalDebug(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as MainViewModel).setRemoteTokenInput(value)
    }
}
