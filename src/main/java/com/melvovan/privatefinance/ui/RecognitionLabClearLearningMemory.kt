package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.MainViewModel

/**
 * Bound no-argument callback to MainViewModel.clearLearningMemory on the view model given at
 * construction.
 */
internal class RecognitionLabClearLearningMemory(
    private val receiver: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.clearLearningMemory()
    }
}
