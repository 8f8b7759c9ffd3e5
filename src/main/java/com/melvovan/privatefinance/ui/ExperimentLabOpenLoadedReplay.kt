package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel

/**
 * Bound no-argument callback to MainViewModel.openLoadedLocalVisionReplay on the view model given at
 * construction.
 */
internal class ExperimentLabOpenLoadedReplay(
    private val receiver: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.openLoadedLocalVisionReplay()
    }
}
