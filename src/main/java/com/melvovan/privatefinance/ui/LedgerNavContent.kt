/*
 * Picks which ledger pane to render from the destination fixed at construction; the back stack
 * entry passed to invoke is never read. Each branch passes the shared ledger state, the
 * confirmation wrapper and the view model only to the panes that take them.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.melvovan.privatefinance.MainViewModel
import com.melvovan.privatefinance.ledger.LedgerUiState

internal class LedgerNavContent(
    private val selected: LedgerDestination,
    private val state: LedgerUiState,
    private val confirmSecure: (() -> Unit) -> Unit,
    private val viewModel: MainViewModel
) {
    @Composable
            operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry)
    {
        when (selected) {
            LedgerDestination.Overview -> OverviewPane(
                state,
                confirmSecure,
                viewModel
            )
            LedgerDestination.Journal -> JournalPane(
                state,
                confirmSecure,
                viewModel
            )
            // Reports gets no confirmation wrapper, and its callback turns a clicked id into a
            // detail route, e.g. 7 becomes detail/7.
            LedgerDestination.Reports -> ReportsPane(
                state,
                { viewModel.navigate("detail/$it") }
            )
            LedgerDestination.Settings -> OrganizedSettingsHome(
                viewModel
            )
        }
    }
}
