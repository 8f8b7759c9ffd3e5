package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel

/**
 * Bound no-argument callback to MainViewModel.refreshAccessibilityHandTest on the view model given at
 * construction.
 */
internal class RecognitionLabRefreshHandTest(
    private val receiver: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.refreshAccessibilityHandTest()
    }
}
