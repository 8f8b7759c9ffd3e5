package com.melvovan.privatefinance.notify

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.service.notification.NotificationListenerService
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** What the listener last did; times are epoch millis, 0 when never. */
@Serializable
data class NotificationListenerHealthSnapshot(
    val connected: Boolean = false,
    val connectedAt: Long = 0,
    val disconnectedAt: Long = 0,
    val lastCallbackAt: Long = 0,
    val recognizedCount: Long = 0,
    val lastRecognizedSource: String? = null,
    val lastRecognizedAt: Long = 0,
    val lastOutcome: String? = null,
    val lastOutcomeAt: Long = 0,
    val failureCount: Long = 0,
    val lastFailureSource: String? = null,
    val lastFailureAt: Long = 0,
    val rebindRequestedAt: Long = 0,
)

/**
 * Liveness and counts of the payment notification listener, persisted through read/write and
 * published as snapshot; decides when a rebind may be requested. Safe to call from any thread.
 */
class NotificationListenerHealth(
    read: (String) -> String?,
    private val write: (String, String?) -> Unit,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val current = mutableStateOf(
        read(KEY)?.let { runCatching { json.decodeFromString(NotificationListenerHealthSnapshot.serializer(), it) }.getOrNull() }
            ?: NotificationListenerHealthSnapshot(),
    )
    val snapshot: State<NotificationListenerHealthSnapshot> = current

    fun markConnected() = change { it.copy(connected = true, connectedAt = now()) }

    fun markDisconnected() = change { it.copy(connected = false, disconnectedAt = now()) }

    fun markCallback() = change { it.copy(lastCallbackAt = now()) }

    fun markRecognized(source: String, at: Long) =
        change { it.copy(recognizedCount = it.recognizedCount + 1, lastRecognizedSource = source, lastRecognizedAt = at) }

    fun markOutcome(result: IntakeResult) = change { it.copy(lastOutcome = result.message, lastOutcomeAt = result.at) }

    fun markFailure(source: String, at: Long) =
        change { it.copy(failureCount = it.failureCount + 1, lastFailureSource = source, lastFailureAt = at) }

    /**
     * True, and noted, when a rebind should be requested now: access is granted, the listener is not
     * connected, and the last request is older than REBIND_INTERVAL_MS unless force is set.
     */
    @Synchronized
    fun claimRebind(accessGranted: Boolean, force: Boolean = false): Boolean {
        val health = current.value
        if (!accessGranted || health.connected) return false
        if (!force && now() - health.rebindRequestedAt < REBIND_INTERVAL_MS) return false
        change { it.copy(rebindRequestedAt = now()) }
        return true
    }

    @Synchronized
    private fun change(block: (NotificationListenerHealthSnapshot) -> NotificationListenerHealthSnapshot) {
        val next = block(current.value)
        current.value = next
        write(KEY, json.encodeToString(NotificationListenerHealthSnapshot.serializer(), next))
    }

    private fun now() = System.currentTimeMillis()

    private companion object {
        const val KEY = "listener_health"
        const val REBIND_INTERVAL_MS = 60_000L
    }
}

private fun listenerComponent(context: Context) =
    ComponentName(context, PaymentNotificationListener::class.java)

/** Whether the user has let this app's PaymentNotificationListener read notifications. */
fun isNotificationListenerAccessGranted(context: Context): Boolean =
    Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners").orEmpty()
        .split(':').mapNotNull(ComponentName::unflattenFromString).contains(listenerComponent(context))

/** Asks the system to bind PaymentNotificationListener again. */
fun requestPaymentNotificationListenerRebind(context: Context) {
    NotificationListenerService.requestRebind(listenerComponent(context))
}
