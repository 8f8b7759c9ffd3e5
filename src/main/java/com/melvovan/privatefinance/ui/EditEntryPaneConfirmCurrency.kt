package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel

/**
 * Bound no-argument callback to MainViewModel.confirmEditorCurrency on the view model given at
 * construction.
 */
internal class EditEntryPaneConfirmCurrency(
    private val receiver: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.confirmEditorCurrency()
    }
}
