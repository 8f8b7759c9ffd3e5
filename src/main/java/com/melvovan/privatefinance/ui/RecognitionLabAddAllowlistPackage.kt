package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel

/**
 * Bound no-argument callback to MainViewModel.addAccessibilityAllowlistPackage on the view model given at
 * construction.
 */
internal class RecognitionLabAddAllowlistPackage(
    private val receiver: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.addAccessibilityAllowlistPackage()
    }
}
