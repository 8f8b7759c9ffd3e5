/*
 * Stores the given accessibility hand test snapshot as the model's current state; a null snapshot
 * clears it.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.android.AccessibilityHandTestSnapshot

internal class MainViewModelHandTestUpdate(
  private val model: MainViewModel,
  private val snapshot: AccessibilityHandTestSnapshot?
) {
  suspend operator fun invoke() {
    model.accessibilityHandTest.value = snapshot
  }
}
