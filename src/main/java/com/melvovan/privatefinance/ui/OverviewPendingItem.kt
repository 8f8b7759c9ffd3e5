/*
 * Renders one lazy-list item, a button that opens the pending route and shows how many pending
 * entries the state holds.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.melvovan.privatefinance.MainViewModel
import com.melvovan.privatefinance.ledger.LedgerUiState

internal class OverviewPendingItem(
    private val viewModel: MainViewModel,
    private val state: LedgerUiState
) {
    @Composable
        operator fun LazyItemScope.invoke()
    {
        FinanceButton(
            onClick = { viewModel.navigate("pending") },
            text = "处理 ${state.pending.size} 条待核对"
        )
    }
}
