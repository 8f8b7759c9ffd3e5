package com.melvovan.privatefinance

import android.app.Application
import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.ledger.LedgerUiState
import com.melvovan.privatefinance.notify.isNotificationListenerAccessGranted
import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentProvider
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentSettings
import com.melvovan.privatefinance.recognition.android.ExactImageFingerprintPreprocessor
import com.melvovan.privatefinance.recognition.android.ExternalWeightPackHost
import com.melvovan.privatefinance.recognition.android.LocalModelProvider
import com.melvovan.privatefinance.recognition.android.RecognitionLearningSettings
import com.melvovan.privatefinance.recognition.android.RecognitionOcrProvider
import com.melvovan.privatefinance.recognition.android.RemoteCapabilitiesClient
import com.melvovan.privatefinance.recognition.android.RemoteImagePreprocessor
import com.melvovan.privatefinance.recognition.android.RemoteModelProfile
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionClient
import com.melvovan.privatefinance.recognition.android.SimilarLiveSuppressProvider
import com.melvovan.privatefinance.recognition.android.SimilarMemorySettings
import com.melvovan.privatefinance.recognition.core.RecognitionCoordinator
import com.melvovan.privatefinance.recognition.core.TemplateProposal
import com.melvovan.privatefinance.ui.AtmospherePreset
import com.melvovan.privatefinance.ui.SurfaceStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val applicationContext: Context = application.applicationContext
    private val services = application.financeApp.services
    private val feedback = UiFeedbackState()
    private val composer = ComposerSessionState()
    private val unlockSession = UnlockSessionState()

    private val _queueInFlight = mutableStateOf(false)
    private val draftCategoryTaskRevisions = linkedMapOf<String, Long>()
    val messages = feedback.messages
    val loading = feedback.loading
    val composerSession = composer.session
    val queueInFlight: State<Boolean> = _queueInFlight

    private var quickDraft = mutableStateOf<QuickDraft?>(null)
    private var ledgerUi = mutableStateOf(LedgerUiState())
    private var budgetText = mutableStateOf(services.settings.get("budget_variable_month_cny").orEmpty())
    private var atmospherePreset = mutableStateOf(
        AtmospherePreset.fromId(services.settings.get("atmosphere_preset")),
    )
    private var surfaceStyle = mutableStateOf(
        SurfaceStyle.fromId(services.settings.get("surface_style")),
    )
    val notificationHealth = services.notificationHealth.snapshot
    val autoSettings = services.autoSettings.state
    private val navigationRequest = mutableStateOf<String?>(null)
    /**
     * Experimental builds always unlock developer options, regardless of the stored setting.
     */
    private val developerOptionsUnlocked = mutableStateOf(
        LocalModelProvider.experimentalBuild ||
            services.settings.get("developer_options_enabled") == "true",
    )
    private val recognitionReplay = mutableStateOf(RecognitionReplayUi())
    /**
     * Strict parsing accepts only exactly "true" or "false". Any other stored text, such as
     * "TRUE", or no stored value at all, falls back to the experimental-build flag.
     */
    private val recognitionExperimentEnabled = mutableStateOf(
        services.settings.get("recognition_experiment_enabled")
            ?.toBooleanStrictOrNull()
            ?: LocalModelProvider.experimentalBuild,
    )
    /**
     * This is on unless the stored value is exactly "false", but it is always false when the OCR
     * provider is unavailable, whatever the setting says.
     */
    private val localOcrEnabled = mutableStateOf(
        RecognitionOcrProvider.available &&
            services.settings.get("recognition_local_ocr_enabled") != "false",
    )
    private val localOcrAvailable = RecognitionOcrProvider.available
    private val recognitionCoordinator by lazy {
        RecognitionCoordinator(RecognitionOcrProvider.create(applicationContext))
    }
    private val onDeviceExperimentMode = mutableStateOf(false)
    private val remoteOnlyMode = mutableStateOf(false)
    private val remoteCapabilitiesClient = RemoteCapabilitiesClient()
    private val remoteRecognitionClient = RemoteRecognitionClient()
    private val remoteImagePreprocessor = RemoteImagePreprocessor(applicationContext)
    private val exactImageFingerprintPreprocessor = ExactImageFingerprintPreprocessor(applicationContext)
    private val learningSettings = RecognitionLearningSettings(services.settings)
    private val recognitionLearning = mutableStateOf(learningSettings.load())
    private val similarSettings = SimilarMemorySettings(services.settings)
    /**
     * The shadow flag is forced on only while the shadow-state key has never been stored and this
     * is an experimental build. Once that key is saved, the loaded state is used unchanged, so a
     * user who turned shadowing off keeps it off.
     */
    private val similarLearning = mutableStateOf(
        similarSettings.load().let { state ->
            if (services.settings.get("recognition_similar_shadow_state_v1") == null &&
                LocalModelProvider.experimentalBuild
            ) {
                state.copy(shadowEnabled = true)
            } else {
                state
            }
        },
    )
    private val similarLiveSuppress = mutableStateOf(SimilarLiveSuppressProvider.snapshot())
    private val lastNormalizedImageSize = mutableStateOf<Pair<Int, Int>?>(null)
    private val cosmeticLeftInput = mutableStateOf("")
    private val cosmeticTopInput = mutableStateOf("")
    private val cosmeticAnchorInput = mutableStateOf("")
    private val allowlistPackageInput = mutableStateOf("")

    private val accessibilitySettings = AccessibilityExperimentSettings(services.settings)
    /**
     * The experiment defaults to enabled only if its settings key is absent and the provider is
     * available. A stored state, including a disabled one, always takes precedence.
     */
    private val accessibilityExperiment = mutableStateOf(
        accessibilitySettings.load().let { state ->
            if (services.settings.get("recognition_accessibility_experiment_v1") == null &&
                AccessibilityExperimentProvider.available
            ) {
                state.copy(experimentEnabled = true)
            } else {
                state
            }
        },
    )
    private val accessibilityHandTest = mutableStateOf(AccessibilityExperimentProvider.lastSnapshot())

    /**
     * This is off unless the stored value is exactly "true", so a missing or malformed value
     * disables it.
     */
    private val localModelExperimentEnabled = mutableStateOf(
        services.settings.get("recognition_local_model_enabled") == "true",
    )
    private val externalWeightPacks = mutableStateOf(ExternalWeightPackHost.snapshot())

    private val learningSecret by lazy { learningSettings.secret() }
    private val remoteConfig = mutableStateOf(remoteSettings.loadConfig())
    private val remoteEndpointInput = mutableStateOf(remoteConfig.value.endpoint)
    /**
     * The saved token is never copied into the input field. Only whether one exists is exposed,
     * through remoteTokenSaved.
     */
    private val remoteTokenInput = mutableStateOf("")
    private val remoteTokenSaved = mutableStateOf(remoteSettings.token().isNotBlank())
    private val remoteSetup = mutableStateOf(RemoteSetupUi())
    private val captureImage = mutableStateOf<String?>(null)
    private val incomingSharedImage = mutableStateOf<String?>(null)
    private val templateProposals = mutableStateOf<List<TemplateProposal>>(emptyList())
    private val remoteProfiles = mutableStateOf<List<RemoteModelProfile>>(emptyList())
    private val remoteActiveId = mutableStateOf<String?>(null)
    private val learningCloudStatus = mutableStateOf("正在读取同步状态")
    private val learningCloudBusy = mutableStateOf(false)
    private val learningCloudAuthorized = mutableStateOf(false)

    private var editorInput = mutableStateOf<DraftInput?>(null)
    private var editorDirectionConfirmed by mutableStateOf(true)
    private var editorCurrencyUnconfirmed by mutableStateOf(false)
    private var notificationAccessGranted = mutableStateOf(isNotificationListenerAccessGranted(applicationContext))

    companion object {}

    init {
        // This runs before the background attach below, which reads LocalModelProvider.runtime.
        LocalModelProvider.initialize(applicationContext)
        refreshLedger()
        refreshNotificationListenerState()
        // The snapshot taken at construction came before attach. Re-reading it here picks up
        // whatever attach loaded from settings.
        SimilarLiveSuppressProvider.attach(services.settings)
        similarLiveSuppress.value = SimilarLiveSuppressProvider.snapshot()
        // Attaching the model folder works with files, so it runs on IO. The resulting snapshot is
        // published back on Main.
        viewModelScope.launch(Dispatchers.IO) {
            ExternalWeightPackHost.attach(
                java.io.File(applicationContext.filesDir, "models").toPath(),
                services.settings,
                LocalModelProvider.runtime,
            )
            withContext(Dispatchers.Main) {
                externalWeightPacks.value = ExternalWeightPackHost.snapshot()
            }
        }
        // Consent is passed as enabled only when both the accessibility experiment and the overall
        // recognition experiment are on. Either one off withdraws it.
        AccessibilityExperimentProvider.applyConsent(
            accessibilityExperiment.value.experimentEnabled &&
                recognitionExperimentEnabled.value,
            accessibilityExperiment.value.sourceConsents,
        )
        AccessibilityExperimentProvider.observeHandTest { snapshot ->
            viewModelScope.launch {
                accessibilityHandTest.value = snapshot
            }
        }
        // The current snapshot is read after the observer is registered, so a change that arrives
        // in between is still delivered through the callback.
        refreshAccessibilityHandTest()
        // Rebuild the ledger view whenever the ledger's revision changes.
        viewModelScope.launch {
            services.ledger.revisions.collect { refreshLedger() }
        }
    }
}
