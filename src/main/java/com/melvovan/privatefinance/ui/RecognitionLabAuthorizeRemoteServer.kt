package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel

/**
 * Bound no-argument callback to MainViewModel.authorizeRemoteServer on the view model given at
 * construction.
 */
internal class RecognitionLabAuthorizeRemoteServer(
    private val receiver: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.authorizeRemoteServer()
    }
}
