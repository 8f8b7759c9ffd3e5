package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel

/**
 * Bound no-argument callback to MainViewModel.probeRemoteCapabilities on the view model given at
 * construction.
 */
internal class RecognitionLabProbeRemoteCapabilities(
    private val receiver: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.probeRemoteCapabilities()
    }
}
