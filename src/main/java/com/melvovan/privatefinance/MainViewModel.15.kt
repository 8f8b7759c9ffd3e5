package com.melvovan.privatefinance

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.ledger.PostedEntry
import com.melvovan.privatefinance.notify.AutoSettings
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentProvider
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentSettings
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentState
import com.melvovan.privatefinance.recognition.android.ExternalWeightPackHost
import com.melvovan.privatefinance.recognition.android.ExternalWeightPackSnapshot
import com.melvovan.privatefinance.recognition.android.ProbedCapabilities
import com.melvovan.privatefinance.recognition.android.RecognitionLearningSettings
import com.melvovan.privatefinance.recognition.android.RecognitionLearningState
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionConfig
import com.melvovan.privatefinance.recognition.android.SimilarMemorySettings
import com.melvovan.privatefinance.recognition.android.SimilarMemoryState
import com.melvovan.privatefinance.recognition.core.LearningManagement
import com.melvovan.privatefinance.recognition.core.RemotePolicy
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val applicationContext: Context = application.applicationContext

    private val services: AppServices = AppServices.from(applicationContext)

    private val recognitionExperimentEnabled: MutableState<Boolean> = mutableStateOf(false)
    private val localOcrEnabled: MutableState<Boolean> = mutableStateOf(false)
    private val localOcrAvailable: Boolean = LocalOcrAvailability.packaged

    private val learningSettings = RecognitionLearningSettings(applicationContext)
    private val recognitionLearning: MutableState<RecognitionLearningState> = mutableStateOf(RecognitionLearningState())
    private val similarSettings = SimilarMemorySettings(applicationContext)
    private val similarLearning: MutableState<SimilarMemoryState> = mutableStateOf(SimilarMemoryState())
    private val accessibilitySettings = AccessibilityExperimentSettings(applicationContext)
    private val accessibilityExperiment: MutableState<AccessibilityExperimentState> =
        mutableStateOf(AccessibilityExperimentState())
    private val externalWeightPacks: MutableState<ExternalWeightPackSnapshot> =
        mutableStateOf(ExternalWeightPackHost.snapshot())

    private val remoteConfig: MutableState<RemoteRecognitionConfig> = mutableStateOf(RemoteRecognitionConfig())
    private val remoteEndpointInput: MutableState<String> = mutableStateOf("")
    private val remoteTokenInput: MutableState<String> = mutableStateOf("")
    private val remoteSetup: MutableState<RemoteSetupUi> = mutableStateOf(RemoteSetupUi())
    private var remoteProbeJob: Job? = null
    private var remoteProbeRevision = 0L

    internal var editorInput: MutableState<DraftInput> = mutableStateOf(DraftInput())
        private set
    internal var editorEntryId: String? = null
    internal var editorDraftId: String? = null
    internal var editorIsCapture: Boolean = false
    internal var editorDirectionConfirmed by mutableStateOf(false)
    internal var editorCurrencyUnconfirmed by mutableStateOf(false)
        private set

    internal fun unloadExternalWeightPack() {
        if (!ExternalWeightPackHost.supported) return
        postMessage(ExternalWeightPackHost.unload())
        externalWeightPacks.value = ExternalWeightPackHost.snapshot()
    }

    internal fun deleteExternalWeightPack(id: String, version: String) {
        if (!ExternalWeightPackHost.supported) return
        // Deletion runs on the IO dispatcher; unloading runs on the calling thread.
        viewModelScope.launch(Dispatchers.IO) {
            postMessage(ExternalWeightPackHost.delete(id, version))
            externalWeightPacks.value = ExternalWeightPackHost.snapshot()
        }
    }

    private fun persistAccessibilityState(state: AccessibilityExperimentState) {
        accessibilitySettings.save(state)
        accessibilityExperiment.value = state
        // Consent reaches the provider only while both the accessibility experiment and the
        // recognition experiment are on.
        AccessibilityExperimentProvider.applyConsent(
            state.experimentEnabled && recognitionExperimentEnabled.value,
            state.sourceConsents
        )
        refreshAccessibilityHandTest()
    }

    private fun updateSimilarState(transform: (SimilarMemoryState) -> SimilarMemoryState) {
        val now = System.currentTimeMillis()
        // One timestamp is used for normalizing and saving, so both see the same time.
        val state = SimilarMemorySettings.normalize(transform(similarLearning.value), now)
        similarSettings.save(state, now)
        similarLearning.value = state
    }

    private fun updateLearningState(transform: (RecognitionLearningState) -> RecognitionLearningState) {
        val now = System.currentTimeMillis()
        val transformed = transform(recognitionLearning.value)
        // Rules are normalized and memories pruned with the same timestamp before the state is
        // published and saved.
        val updated = transformed.copy(
            rules = LearningManagement.normalizeRules(transformed.rules, now),
            memories = LearningManagement.pruneMemories(transformed.memories, now)
        )
        recognitionLearning.value = updated
        learningSettings.save(updated, now)
    }

    internal fun setRecognitionExperimentEnabled(enabled: Boolean) {
        services.settings.put("recognition_experiment_enabled", enabled.toString())
        // The flag must be updated before re-persisting, because persistAccessibilityState reads
        // it to recompute consent.
        recognitionExperimentEnabled.value = enabled
        persistAccessibilityState(accessibilityExperiment.value)
        if (!enabled) clearRecognitionReplay()
    }

    internal fun setLocalOcrEnabled(enabled: Boolean) {
        // Only enabling is refused without a packaged OCR; disabling always goes through.
        if (enabled && !localOcrAvailable) {
            postMessage("普通版未包含本地 OCR，请安装实验版")
            return
        }
        services.settings.put("recognition_local_ocr_enabled", enabled.toString())
        localOcrEnabled.value = enabled
        if (!enabled) clearRecognitionReplay()
    }

    internal fun setRemoteEndpointInput(value: String) {
        // The endpoint is trimmed, while the token is stored exactly as typed.
        remoteEndpointInput.value = value.trim()
        invalidateRemoteProbeAndAuthorization()
    }

    internal fun setRemoteTokenInput(value: String) {
        remoteTokenInput.value = value
        invalidateRemoteProbeAndAuthorization()
    }

    private fun invalidateRemoteProbeAndAuthorization() {
        // The revision is bumped even when not authorized, so an in-flight probe cannot publish a
        // result for the old input.
        remoteProbeRevision += 1L
        remoteProbeJob?.cancel()
        remoteSetup.value = RemoteSetupUi()
        // A saved authorization is revoked only if one exists; otherwise just the probe state is
        // reset.
        if (remoteConfig.value.authorized) {
            val revoked = remoteConfig.value.copy(
                certificateIdentity = "",
                authorizationGeneration = remoteConfig.value.authorizationGeneration + 1L,
                authorized = false
            )
            remoteConfig.value = revoked
            remoteSettings.saveConfig(revoked)
            clearRecognitionReplay()
        }
    }

    /** Any change to the remote configuration revokes the current authorization. */
    internal fun updateRemoteConfig(transform: (RemoteRecognitionConfig) -> RemoteRecognitionConfig) {
        // The config is revoked even when the transform changes nothing.
        val changed = transform(remoteConfig.value)
        val revoked = changed.copy(
            certificateIdentity = "",
            authorizationGeneration = remoteConfig.value.authorizationGeneration + 1L,
            authorized = false
        )
        remoteConfig.value = revoked
        remoteSettings.saveConfig(revoked)
        remoteProbeRevision += 1L
        remoteProbeJob?.cancel()
        remoteSetup.value = RemoteSetupUi()
        clearRecognitionReplay()
    }

    internal fun probeRemoteCapabilities() {
        val endpoint = remoteEndpointInput.value
        // A blank token field reuses the saved token only while the origin is unchanged, so a
        // saved key is never sent to a different host.
        if (remoteTokenInput.value.isBlank() &&
            RemotePolicy.normalizeOrigin(endpoint) != RemotePolicy.normalizeOrigin(remoteConfig.value.endpoint)
        ) {
            remoteSetup.value = RemoteSetupUi(error = "更换服务域名后请重新填写 API Key / 设备令牌")
            return
        }
        val token = remoteTokenInput.value.ifBlank { remoteSettings.token() }
        val generation = remoteConfig.value.authorizationGeneration
        val model = remoteConfig.value.takeIf { it.customModel }?.modelName
        val responsesApi = remoteConfig.value.responsesApi
        // Vision is tested only when a custom model is named and vision is allowed.
        val testVision = model != null && remoteConfig.value.allowVisionModel
        val tokenHash = hashToken(token)
        remoteProbeRevision += 1L
        // The probe captures its own revision; any later bump marks its result as stale.
        val probeRevision = remoteProbeRevision
        remoteProbeJob?.cancel()
        // Endpoint, token hash and generation are recorded here so authorizeRemoteServer can tell
        // whether they changed after the test.
        remoteSetup.value = RemoteSetupUi(true, endpoint = endpoint, tokenHash = tokenHash, configGeneration = generation)
        remoteProbeJob = viewModelScope.launch {
            val probed = RemoteCapabilityProbe.probe(testVision, endpoint, token, model, responsesApi)
            // A newer probe or a configuration change supersedes this result.
            if (probeRevision != remoteProbeRevision) return@launch
            remoteSetup.value = RemoteSetupUi(false, probed, endpoint, tokenHash, generation)
        }
    }

    internal fun cancelRemoteConnectionTest() {
        remoteProbeRevision += 1L
        remoteProbeJob?.cancel()
        remoteSetup.value = RemoteSetupUi()
    }

    internal fun authorizeRemoteServer() {
        val probe: ProbedCapabilities = remoteSetup.value.probed ?: return
        val setup = remoteSetup.value
        val capabilityStages = probe.value.capabilities.toSet()
        val config = remoteConfig.value
        // Authorization requires the probe to match the current endpoint input, the token held by
        // remoteSettings, and the authorization generation. Any edit since the probe, or an
        // earlier authorization, makes this fail.
        if (setup.endpoint == remoteEndpointInput.value &&
            setup.tokenHash == hashToken(remoteSettings.token()) &&
            setup.configGeneration == config.authorizationGeneration
        ) {
            // && binds tighter than ||, so each selected capability must appear in the probed
            // stages; an unselected one is never required.
            if (config.allowTextModel && !capabilityStages.contains("Text") ||
                config.allowVisionModel && !capabilityStages.contains("Vision") ||
                config.allowRemoteOcr && !capabilityStages.contains("Ocr")
            ) {
                postMessage("服务器未提供当前选中的全部能力")
                return
            }
            // Bumping the generation on grant as well means a probe taken before this
            // authorization can never be reused to authorize again.
            val authorized = config.copy(
                certificateIdentity = probe.certificateIdentity,
                authorizationGeneration = config.authorizationGeneration + 1L,
                authorized = true
            )
            remoteConfig.value = authorized
            remoteSettings.saveConfig(authorized)
            postMessage("已授权该服务器和当前来源范围")
            return
        }
        remoteSetup.value = RemoteSetupUi(error = "配置已变化，请重新连接测试")
    }

    internal fun revokeRemoteAuthorization() {
        val revoked = remoteConfig.value.copy(
            certificateIdentity = "",
            authorizationGeneration = remoteConfig.value.authorizationGeneration + 1L,
            authorized = false
        )
        remoteConfig.value = revoked
        remoteSettings.saveConfig(revoked)
        remoteProbeRevision += 1L
        remoteProbeJob?.cancel()
        remoteSetup.value = RemoteSetupUi()
        clearRecognitionReplay()
        postMessage("远程发送授权已撤销")
    }

    internal fun setRemoteBudgetPreset(requests: Int, vision: Int, megabytes: Int) {
        updateRemoteConfig {
            it.copy(
                maxRequests = requests,
                maxVisionRequests = vision,
                maxUploadBytes = megabytes * 1024L * 1024L
            )
        }
    }

    /** Hex-encoded SHA-256 of the token, used to detect token changes without keeping the token itself. */
    private fun hashToken(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun remoteImageNetworkAllowed(config: RemoteRecognitionConfig): Boolean {
        if (!config.imageWifiOnly) return true
        // With Wi-Fi-only set, a missing connectivity service or no active network blocks image
        // upload; only a Wi-Fi transport allows it.
        val manager = applicationContext.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    internal fun saveAutoSettings(value: AutoSettings) {
        services.autoSettings.update(value)
        refreshNotificationListenerState()
    }

    internal fun confirmEditorCurrency() { editorCurrencyUnconfirmed = false }

    internal fun entry(id: String): PostedEntry? = services.ledger.peek { entries[id] }

    internal fun entrySource(id: String): String = services.ledger.peek {
        val entry = entries[id]
        // Falls back to the manual label when the entry, its draft id or the draft is missing, or
        // the draft source is "manual".
        entry?.draftId?.let { draftId -> drafts[draftId]?.source?.takeIf { source -> source != "manual" } }
            ?: "手工记账"
    }

    internal fun entryHistory(id: String): List<PostedEntry> = services.ledger.peek {
        val fingerprint = entries[id]?.fingerprint
        // The result includes the entry itself, newest first.
        entries.values.filter { it.fingerprint == fingerprint }
            .sortedByDescending { it.postedAtMillis }
    }

}
