package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel

/**
 * Bound one-String-argument callback to MainViewModel.setRemoteEndpointInput on the view model given at
 * construction.
 */
internal class RecognitionLabSetRemoteEndpoint(
    private val receiver: MainViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setRemoteEndpointInput(value)
    }
}
