package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RemoteBudgetUsage
import com.melvovan.privatefinance.recognition.core.RemoteStage
import com.melvovan.privatefinance.security.SecureSettings
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.Json

/** One consistent read of the remote settings; equal snapshots mean nothing changed. */
data class RemoteSettingsSnapshot(
    val config: RemoteRecognitionConfig,
    val callContext: RemoteModelCallContext,
    val profiles: List<RemoteModelProfile>,
    val activeId: String,
)

/** The remote model a call is aimed at; a result for another target or generation is stale. */
data class RemoteModelCallContext(
    val profileId: String,
    val endpoint: String,
    val modelName: String,
    val customModel: Boolean,
    val responsesApi: Boolean,
    val authorizationGeneration: Long,
) {
    fun stillMatches(other: RemoteModelCallContext): Boolean = this == other

    /** [config] aimed at this target's endpoint and model. */
    fun asTarget(config: RemoteRecognitionConfig): RemoteRecognitionConfig =
        config.copy(endpoint = endpoint, modelName = modelName, customModel = customModel, responsesApi = responsesApi)
}

/**
 * The remote server config, the active profile's token, the saved profiles and today's usage, in
 * [SecureSettings]. Saving a config files it under the profile of its endpoint and model (a new
 * one when none matches), which becomes the active profile.
 */
class RemoteRecognitionSettings(private val settings: SecureSettings) {
    private val profiles = RemoteModelProfileStore(settings)

    @Synchronized
    fun loadConfig(): RemoteRecognitionConfig =
        (settings.get(CONFIG_KEY)?.let { runCatching { json.decodeFromString(RemoteRecognitionConfig.serializer(), it) }.getOrNull() }
            ?: RemoteRecognitionConfig.DISABLED).sanitized()

    @Synchronized
    fun saveConfig(config: RemoteRecognitionConfig) {
        settings.put(CONFIG_KEY, json.encodeToString(RemoteRecognitionConfig.serializer(), config))
        if (config.endpoint.isBlank()) return
        val book = profiles.load()
        val existing = book.profiles.firstOrNull {
            it.endpoint == config.endpoint && it.modelName == config.modelName && it.customModel == config.customModel
        }
        val profile = (existing ?: RemoteModelProfile(UUID.randomUUID().toString(), createdAt = System.currentTimeMillis())).copy(
            modelName = config.modelName,
            endpoint = config.endpoint,
            responsesApi = config.responsesApi,
            customModel = config.customModel,
            serverIdentity = config.serverIdentity,
            authorized = config.authorized,
            authorizationGeneration = config.authorizationGeneration,
        )
        val list = if (existing == null) book.profiles + profile else book.profiles.map { if (it.id == profile.id) profile else it }
        profiles.save(ProfileBook(list, profile.id))
    }

    fun endpoint(): String = loadConfig().endpoint

    fun model(): String = loadConfig().modelName

    /** The active profile's token, blank when none is saved. */
    @Synchronized
    fun token(): String = profiles.load().activeId?.let(profiles::token).orEmpty()

    @Synchronized
    fun saveToken(token: String) {
        profiles.load().activeId?.let { profiles.saveToken(it, token) }
    }

    /**
     * Makes the profile active with its own endpoint, model and authorization; the generation
     * still moves on, so calls aimed at the previous target are dropped.
     */
    @Synchronized
    fun switchProfile(profileId: String): Boolean {
        val profile = profiles.load().profiles.firstOrNull { it.id == profileId } ?: return false
        val current = loadConfig()
        saveConfig(
            current.copy(
                endpoint = profile.endpoint,
                modelName = profile.modelName,
                customModel = profile.customModel,
                responsesApi = profile.responsesApi,
                serverIdentity = profile.serverIdentity,
                authorized = profile.authorized,
                authorizationGeneration = current.authorizationGeneration + 1,
            ),
        )
        return true
    }

    /** The active profile stays: it is what the config points at. */
    @Synchronized
    fun removeProfile(profileId: String) {
        if (profiles.load().activeId != profileId) profiles.remove(profileId)
    }

    @Synchronized
    fun snapshot(): RemoteSettingsSnapshot {
        val config = loadConfig()
        val book = profiles.load()
        return RemoteSettingsSnapshot(config, callContext(config, book.activeId), book.profiles, book.activeId.orEmpty())
    }

    @Synchronized
    fun callContext(): RemoteModelCallContext = callContext(loadConfig(), profiles.load().activeId)

    private fun callContext(config: RemoteRecognitionConfig, activeId: String?) = RemoteModelCallContext(
        activeId.orEmpty(), config.endpoint, config.modelName, config.customModel, config.responsesApi, config.authorizationGeneration,
    )

    /** Today's usage; a new day starts from zero. */
    @Synchronized
    fun loadUsage(): RemoteBudgetUsage {
        val today = LocalDate.now().toString()
        val saved = settings.get(USAGE_KEY)?.let { runCatching { json.decodeFromString(BudgetDto.serializer(), it) }.getOrNull() }
            ?.takeIf { it.date == today }
        return RemoteBudgetUsage(today, saved?.requests ?: 0, saved?.vision ?: 0, saved?.bytes ?: 0L)
    }

    /**
     * Counts one call of [stage] sending [bytes] against today's limits before it is sent; false,
     * with nothing counted, when it would pass one. OCR and vision calls send images and count as
     * vision requests too.
     */
    @Synchronized
    fun tryReserve(stage: RemoteStage, bytes: Long): Boolean {
        val limits = loadConfig().limits()
        val usage = loadUsage()
        val image = stage == RemoteStage.Ocr || stage == RemoteStage.Vision
        val next = BudgetDto(usage.date, usage.requests + 1, usage.visionRequests + if (image) 1 else 0, usage.bytes + bytes)
        if (next.requests > limits.dailyRequests || next.vision > limits.visionRequests || next.bytes > limits.dailyBytes) return false
        settings.put(USAGE_KEY, json.encodeToString(BudgetDto.serializer(), next))
        return true
    }

    private companion object {
        const val CONFIG_KEY = "remote_recognition_config_v1"
        const val USAGE_KEY = "remote_recognition_budget_v1"
        val json = Json { ignoreUnknownKeys = true }
    }
}
