/*
 * Renders one lazy-list item: a button that opens the auto route and is labelled according to the
 * auto settings.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.melvovan.privatefinance.MainViewModel

internal class OverviewAutoItem(
    private val viewModel: MainViewModel
) {
    @Composable
        operator fun LazyItemScope.invoke()
    {
        FinanceButton(
            onClick = { viewModel.navigate("auto") },
            text =
            if (!viewModel.autoSettings.value.enabled) "设置自动记账" else "自动记账需要处理"
        )
    }
}
