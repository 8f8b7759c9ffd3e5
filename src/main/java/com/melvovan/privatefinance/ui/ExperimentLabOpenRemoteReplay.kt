package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel

/**
 * Bound no-argument callback to MainViewModel.openRemoteOnlyReplay on the view model given at
 * construction.
 */
internal class ExperimentLabOpenRemoteReplay(
    private val receiver: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.openRemoteOnlyReplay()
    }
}
