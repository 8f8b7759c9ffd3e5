/*
 * Keeps a queue of UI messages and a count of running tasks in Compose state, so readers recompose
 * on change. runTask raises the count before its block, lowers it in finally, and posts a success
 * or failure message. loading stays true while the count is above zero, and claimMessage takes
 * messages in post order.
 */
package com.melvovan.privatefinance

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException

class UiFeedbackState {
    private var nextMessageId = 0L
    private var activeTasks by mutableIntStateOf(0)

    private val _messages = mutableStateOf<List<UiMessage>>(emptyList())
    val messages: State<List<UiMessage>> = _messages
    val loading: State<Boolean> = derivedStateOf { activeTasks > 0 }

    fun postMessage(text: String, undo: (() -> Unit)? = null): UiMessage {
        require(text.isNotBlank()) { "UI message must not be blank" }
        // Ids start at 1 and rise by one per post, so each queued message has a distinct id.
        val message = UiMessage(id = ++nextMessageId, text = text, undo = undo)
        _messages.value = _messages.value + message
        return message
    }

    fun claimMessage(expectedId: Long): UiMessage? {
        // Only the head can be claimed, and only by its id; a stale or mismatched id returns null
        // and leaves the queue untouched, so each message is handed out once.
        if (_messages.value.firstOrNull()?.id != expectedId) return null
        return _messages.value.first().also {
            _messages.value = _messages.value.drop(1)
        }
    }

    suspend fun runTask(
        successMessage: String,
        failureFallback: String = "操作失败",
        announce: Boolean = true,
        block: suspend () -> Unit,
    ) {
        require(successMessage.isNotBlank()) { "Success message must not be blank" }
        taskStarted()
        try {
            block()
            if (announce) postMessage(successMessage)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            postMessage(error.message?.takeIf { it.isNotBlank() } ?: failureFallback)
        } finally {
            taskFinished()
        }
    }

    internal val activeTaskCount: Int
        get() = activeTasks

    internal fun taskStarted() {
        activeTasks++
    }

    internal fun taskFinished() {
        // Finishing more tasks than were started fails here instead of driving the count negative.
        check(activeTasks > 0) { "No active task to finish" }
        activeTasks--
    }
}
