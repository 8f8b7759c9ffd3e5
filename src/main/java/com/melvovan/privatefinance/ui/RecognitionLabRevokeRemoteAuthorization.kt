package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel

/**
 * Bound no-argument callback to MainViewModel.revokeRemoteAuthorization on the view model given at
 * construction.
 */
internal class RecognitionLabRevokeRemoteAuthorization(
    private val receiver: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.revokeRemoteAuthorization()
    }
}
