package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 with a String parameter, so the descriptor takes Ljava/lang/String; and returns V.
 */
internal class RecognitionLabSetAllowlistPackageInput(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java,
    "setAllowlistPackageInput",
    "setAllowlistPackageInput\$app_experimentalDebug(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as MainViewModel).setAllowlistPackageInput(value)
    }
}
