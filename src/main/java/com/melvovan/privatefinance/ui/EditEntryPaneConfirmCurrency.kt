package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to MainViewModel.confirmEditorCurrency; the descriptor must match
 * the member's internal JVM name.
 */
internal class EditEntryPaneConfirmCurrency(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java,
    "confirmEditorCurrency",
    "confirmEditorCurrency\$app_experimentalDebug()V", 0), () -> Unit {
    /**
     * Throws ClassCastException if the receiver is not a MainViewModel.
     */
    override fun invoke() {
        (receiver as MainViewModel).confirmEditorCurrency()
    }
}
