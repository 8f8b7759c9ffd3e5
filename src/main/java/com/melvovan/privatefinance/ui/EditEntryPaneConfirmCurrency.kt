package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel

/**
 * Bound no-argument callback to MainViewModel.confirmEditorCurrency on the view model given at
 * construction.
 */
internal class EditEntryPaneConfirmCurrency(
    private val receiver: Any?,
) : () -> Unit {
    /**
     * Throws ClassCastException if the receiver is not a MainViewModel.
     */
    override fun invoke() {
        (receiver as MainViewModel).confirmEditorCurrency()
    }
}
