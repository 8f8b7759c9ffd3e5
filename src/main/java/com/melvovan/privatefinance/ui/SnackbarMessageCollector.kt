/*
 * Turns each emitted Long into a pass over the view model's message queue and shows the queued
 * messages as snackbars; the emitted value itself is never read.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.melvovan.privatefinance.MainViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(
    private val viewModel: MainViewModel,
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        while (true) {
            // 逐条认领队首消息并以 snackbar 显示，队列为空或认领失败时结束
            val msg = viewModel.messages.value.firstOrNull() ?: return
            // A null claim ends the whole pass instead of skipping on to the next message.
            val claimed = viewModel.claimMessage(msg.id) ?: return
            // showSnackbar suspends until the snackbar is dismissed or its action is used, so
            // messages appear one at a time, and undo runs only when the action is used.
            val result = snackbarHostState.showSnackbar(
                message = claimed.text,
                actionLabel = if (claimed.undo != null) "撤销" else null,
                duration = SnackbarDuration.Short
            )
            if (result == SnackbarResult.ActionPerformed) claimed.undo?.invoke()
        }
    }
}
