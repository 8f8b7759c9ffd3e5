package com.melvovan.privatefinance.notify

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The switches of automatic bookkeeping from payment notifications. sources are the source labels
 * (TrustedNotificationIntake.source) whose notifications are read; remoteModel lets their text go
 * to the authorised remote model.
 */
@Serializable
data class AutoSettings(
    val enabled: Boolean = false,
    val sources: Set<String> = setOf("微信", "支付宝"),
    val remoteModel: Boolean = false,
) {
    fun accepts(source: String): Boolean = enabled && source in sources
}

/** Persists AutoSettings as JSON under one key and publishes the current value. */
class AutoBookkeepingSettings(
    read: (String) -> String?,
    private val writeSynchronously: (String, String) -> Boolean,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val current = mutableStateOf(
        read(KEY)?.let { runCatching { json.decodeFromString(AutoSettings.serializer(), it) }.getOrNull() } ?: AutoSettings(),
    )
    val state: State<AutoSettings> = current

    /** Publishes value once it is stored; a failed write leaves the old settings in force. */
    @Synchronized
    fun update(value: AutoSettings) {
        if (writeSynchronously(KEY, json.encodeToString(AutoSettings.serializer(), value))) current.value = value
    }

    private companion object {
        const val KEY = "auto_bookkeeping_v1"
    }
}
