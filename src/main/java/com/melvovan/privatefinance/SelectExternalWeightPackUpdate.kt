/*
 * Reloads the external weight pack list from the host after a selection, then shows the given
 * message.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.android.ExternalWeightPackHost

internal class SelectExternalWeightPackUpdate(
  private val model: MainViewModel,
  private val message: String
) {
  suspend operator fun invoke() {
    model.externalWeightPacks.value = ExternalWeightPackHost.snapshot()
    model.postMessage(message)
  }
}
