package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel

/**
 * Bound one-String-argument callback to MainViewModel.setRemoteTokenInput on the view model given at
 * construction.
 */
internal class RecognitionLabSetRemoteToken(
    private val receiver: MainViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setRemoteTokenInput(value)
    }
}
