/*
 * Replaces the model's external weight pack list with a fresh host snapshot and posts no message.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.android.ExternalWeightPackHost

internal class MainViewModelPackSnapshotRefresh(
  private val model: MainViewModel
) {
  suspend operator fun invoke() {
    model.externalWeightPacks.value = ExternalWeightPackHost.snapshot()
  }
}
