/*
 * Renders one button per amount candidate, in list order. A tap writes the candidate string into
 * the shared amount text state and, parsed as a BigDecimal, into the view model's edit.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvovan.privatefinance.MainViewModel
import java.math.BigDecimal

internal class EditEntryPaneCandidateButtons(
    private val candidates: List<String>,
    private val vm: MainViewModel,
    private val amount: MutableState<String>,
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        for (candidate in candidates) {
            // The text state is set before parsing, so a candidate that is not a valid decimal
            // number makes BigDecimal throw after amount already holds it.
            FinanceButton(onClick = {
                amount.value = candidate
                vm.changeEdit { it.copy(amount = BigDecimal(candidate)) }
            }, primary = false, label = "¥ $candidate")
        }
    }
}
