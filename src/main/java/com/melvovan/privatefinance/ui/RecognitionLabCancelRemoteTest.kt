package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel

/**
 * Bound no-argument callback to MainViewModel.cancelRemoteConnectionTest on the view model given at
 * construction.
 */
internal class RecognitionLabCancelRemoteTest(
    private val receiver: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cancelRemoteConnectionTest()
    }
}
