/*
 * Lays out the month summary in a column: spending as the large hero amount, income on a plain
 * line below it, then a button that opens the capture route.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.melvovan.privatefinance.MainViewModel
import com.melvovan.privatefinance.ledger.LedgerUiState

internal class OverviewFinancePanel(
    private val state: LedgerUiState,
    private val viewModel: MainViewModel
) {
    @Composable
        operator fun ColumnScope.invoke()
    {
        FinanceText("本月已花", style = MaterialTheme.typography.labelMedium)
        // Amounts are inserted unchanged after the currency sign, so how they are formatted
        // depends on how the state turns them into strings.
        FinanceText("¥ ${state.monthExpense}", style = FinanceTheme.heroAmountStyle)
        FinanceText("本月收入 ¥ ${state.monthIncome} · 待核对尚未计入")
        FinanceButton(onClick = { viewModel.navigate("capture") }, text = "从截图补一笔")
    }
}
