/*
 * Backs the finance app's screens. It holds Compose state for the ledger, the quick composer, the
 * entry editor, screenshot recognition replay, learned rules and memories, remote model setup and
 * local weight packs, and turns user actions into calls on the shared services from
 * FinanceApplication. Async work is stamped with a revision: recognitionRevision for replays, a
 * per-draft counter for category tasks, and remoteProbeRevision for connection tests. A result is
 * dropped once a newer revision exists. Ledger writes go through services.ledger.withBook inside
 * runTask, which refuses to start while a task is loading or the session is locked. Learning state
 * changes only through updateLearningState and updateSimilarState, which normalize, persist and
 * publish in one step.
 */
package com.melvovan.privatefinance

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.content.ContentResolver
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvovan.privatefinance.ledger.AccountSnapshot
import com.melvovan.privatefinance.ledger.BookkeepingCatalog
import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.ledger.LedgerExport
import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.ledger.LedgerUi
import com.melvovan.privatefinance.ledger.LedgerUiState
import com.melvovan.privatefinance.ledger.PostedEntry
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.ledger.ensureDefaultAccounts
import com.melvovan.privatefinance.ledger.reconcileAccount
import com.melvovan.privatefinance.notify.AutoSettings
import com.melvovan.privatefinance.notify.DraftClassificationSnapshot
import com.melvovan.privatefinance.notify.NotificationListenerHealthSnapshot
import com.melvovan.privatefinance.notify.TrustedNotificationIntake
import com.melvovan.privatefinance.notify.isNotificationListenerAccessGranted
import com.melvovan.privatefinance.notify.requestPaymentNotificationListenerRebind
import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.quick.QuickEntryParser
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentProvider
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentSettings
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentState
import com.melvovan.privatefinance.recognition.android.AccessibilityHandTestSnapshot
import com.melvovan.privatefinance.recognition.android.CaptureCandidateReview
import com.melvovan.privatefinance.recognition.android.ConfirmedRecordSource
import com.melvovan.privatefinance.recognition.android.ExactImageFingerprintPreprocessor
import com.melvovan.privatefinance.recognition.android.ExactImagePixels
import com.melvovan.privatefinance.recognition.android.ExperimentalSimilarSuppressState
import com.melvovan.privatefinance.recognition.android.ExternalWeightPackHost
import com.melvovan.privatefinance.recognition.android.ExternalWeightPackSnapshot
import com.melvovan.privatefinance.recognition.android.HandTestCosmeticRegion
import com.melvovan.privatefinance.recognition.android.LearningExport
import com.melvovan.privatefinance.recognition.android.LocalModelProvider
import com.melvovan.privatefinance.recognition.android.ProbedCapabilities
import com.melvovan.privatefinance.recognition.android.RecognitionLearningSettings
import com.melvovan.privatefinance.recognition.android.RecognitionLearningState
import com.melvovan.privatefinance.recognition.android.RecognitionOcrProvider
import com.melvovan.privatefinance.recognition.android.RemoteCapabilitiesClient
import com.melvovan.privatefinance.recognition.android.RemoteImagePreprocessor
import com.melvovan.privatefinance.recognition.android.RemoteModelCallContext
import com.melvovan.privatefinance.recognition.android.RemoteModelProfile
import com.melvovan.privatefinance.recognition.android.RemoteModelProfileStore
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionClient
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionConfig
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionSettings
import com.melvovan.privatefinance.recognition.android.RemoteReplaySession
import com.melvovan.privatefinance.recognition.android.RemoteSettingsSnapshot
import com.melvovan.privatefinance.recognition.android.ReviewedCosmeticRegion
import com.melvovan.privatefinance.recognition.android.SimilarImageShadow
import com.melvovan.privatefinance.recognition.android.SimilarLiveSuppressProvider
import com.melvovan.privatefinance.recognition.android.SimilarMemorySettings
import com.melvovan.privatefinance.recognition.android.SimilarMemoryState
import com.melvovan.privatefinance.recognition.android.TemplateAction
import com.melvovan.privatefinance.recognition.core.AccessibilitySourceConsent
import com.melvovan.privatefinance.recognition.core.CategorySuggestion
import com.melvovan.privatefinance.recognition.core.ExactMemoryModality
import com.melvovan.privatefinance.recognition.core.LearnedRuleLifecycle
import com.melvovan.privatefinance.recognition.core.LearningManagement
import com.melvovan.privatefinance.recognition.core.LocalModelCancellation
import com.melvovan.privatefinance.recognition.core.LocalModelGateCheck
import com.melvovan.privatefinance.recognition.core.LocalVisionRunStage
import com.melvovan.privatefinance.recognition.core.OcrResult
import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionCoordinator
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorLocation
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorModality
import com.melvovan.privatefinance.recognition.core.RecognitionFields
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationResult
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationTask
import com.melvovan.privatefinance.recognition.core.RecognitionPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionQueueOutcome
import com.melvovan.privatefinance.recognition.core.RecognitionQueuePriority
import com.melvovan.privatefinance.recognition.core.RecognitionQueueRefusal
import com.melvovan.privatefinance.recognition.core.RecognitionRequestedField
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionRouter
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKey
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKind
import com.melvovan.privatefinance.recognition.core.RecognitionTrace
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.RemoteBudgetUsage
import com.melvovan.privatefinance.recognition.core.RemotePolicy
import com.melvovan.privatefinance.recognition.core.RemoteStage
import com.melvovan.privatefinance.recognition.core.ReviewedCosmeticRegionManifest
import com.melvovan.privatefinance.recognition.core.ScreenshotSuggestions
import com.melvovan.privatefinance.recognition.core.SimilarMemoryManagement
import com.melvovan.privatefinance.recognition.core.SimilarMemoryPolicy
import com.melvovan.privatefinance.recognition.core.SimilarMemoryReview
import com.melvovan.privatefinance.recognition.core.StageAttempt
import com.melvovan.privatefinance.recognition.core.TemplateProposal
import com.melvovan.privatefinance.recognition.core.TextEvidence
import com.melvovan.privatefinance.recognition.core.TransactionDirection
import com.melvovan.privatefinance.recognition.core.VisionModelCandidateVerifier
import com.melvovan.privatefinance.sync.LearningCloudSync
import com.melvovan.privatefinance.sync.LearningRelayClient
import com.melvovan.privatefinance.ui.AtmospherePreset
import com.melvovan.privatefinance.ui.SurfaceStyle
import java.math.BigDecimal
import java.math.RoundingMode
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject

/**
 * Screen state for recognition replay, remote model profiles, draft category tasks and developer
 * options; all reads of settings go through the application's shared services.
 *
 * AndroidViewModel gives access to the Application without holding an Activity, and the state kept
 * here outlives configuration changes.
 */
@Suppress("TooManyFunctions")
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application context rather than an Activity's, so it can be held for the ViewModel's
     * whole lifetime; it serves system services, the image preprocessors and the notification
     * listener checks.
     */
    internal val applicationContext: Context = application.applicationContext
    /**
     * The cast requires the Application to be FinanceApplication; any other Application class
     * fails here with ClassCastException while the ViewModel is being constructed.
     */
    internal val services = (application as FinanceApplication).services
    /**
     * Owns the message list and the loading flag; runTask delegates to it, and undo actions are
     * attached through its postMessage overload that takes a callback.
     */
    internal val feedback = UiFeedbackState()
    internal val composer = ComposerSessionState()
    /**
     * The clock is SystemClock.elapsedRealtime, which is monotonic, so changing the wall clock
     * cannot shorten or extend the unlock session.
     */
    internal val unlockSession = UnlockSessionState().apply { now = android.os.SystemClock::elapsedRealtime }
    /**
     * Guards queueQuick against double submission; it is set before the task is launched and
     * cleared through runTask's onFinished callback, even when runTask refuses to run.
     */
    private val _queueInFlight = mutableStateOf(false)
    /**
     * Latest task revision per draft id; a task whose revision is no longer stored here is stale.
     * This is a plain map rather than Compose state, so changing it never triggers recomposition.
     */
    private val draftCategoryTaskRevisions = mutableMapOf<String, Long>()

    /**
     * Read-only views of the holders' state, so screens observe the values without being able to
     * replace them.
     */
    val messages: State<List<UiMessage>> = feedback.messages
    val loading: State<Boolean> = feedback.loading
    val composerSession: State<ComposerSession> = composer.session
    val queueInFlight: State<Boolean> = _queueInFlight

    /**
     * The last parsed quick entry from parseQuick. queueQuickSave uses it as the fallback for
     * amount, category, counterparty and memo, and discardComposer resets it to null.
     */
    var quickDraft = mutableStateOf<QuickDraft?>(null)
        private set
    var ledgerUi = mutableStateOf(LedgerUiState())
        private set
    /**
     * Starts as the stored monthly budget in plain notation, or empty when none is set; saveBudget
     * and seedDemoIfEmpty rewrite it from the stored value after each change.
     */
    var budgetText = mutableStateOf(AppSettings.monthlyBudget(services.settings)?.toPlainString().orEmpty())
        private set

    /** 氛围预设。 */
    var atmospherePreset = mutableStateOf(
        AtmospherePreset.fromId(services.settings.get("atmosphere_preset")),
    )
        private set

    /** 表面质感。 */
    var surfaceStyle = mutableStateOf(
        SurfaceStyle.fromId(services.settings.get(KEY_SURFACE_STYLE)),
    )
        private set
    /**
     * Read straight from the shared health tracker, so listener status updates reach the UI
     * without this class copying them.
     */
    val notificationHealth: State<NotificationListenerHealthSnapshot> = services.notificationHealth.snapshot
    val autoSettings = services.autoSettings.state
    /**
     * One-shot navigation route for the UI to consume. Routes set here include "capture", "edit",
     * "lab/replay" and "detail/<eventId>".
     */
    val navigationRequest = mutableStateOf<String?>(null)
    /**
     * True on experimental builds, or when the stored flag is exactly "true"; recordVersionTap
     * writes that flag after enough taps.
     */
    val developerOptionsUnlocked = mutableStateOf(
        LocalModelProvider.experimentalBuild ||
            services.settings.get(DEVELOPER_OPTIONS_KEY) == "true",
    )

    // ----- 记账识别（实验版）-----
    val recognitionReplay = mutableStateOf(RecognitionReplayUi())
    /**
     * The stored text is parsed strictly, so only "true" or "false" count; a missing value or any
     * other text falls back to whether this is an experimental build.
     */
    val recognitionExperimentEnabled = mutableStateOf(
        services.settings.get(RECOGNITION_ENABLED_KEY)
            ?.toBooleanStrictOrNull()
            ?: LocalModelProvider.experimentalBuild,
    )
    /**
     * Defaults to on whenever OCR is present in the build; only an explicit stored "false" turns
     * it off, and it stays off when the build lacks OCR.
     */
    val localOcrEnabled = mutableStateOf(
        RecognitionOcrProvider.available &&
            services.settings.get(LOCAL_OCR_ENABLED_KEY) != "false",
    )
    /**
     * Captured once at construction; setLocalOcrEnabled and the Standard replay check read it
     * instead of querying the provider again.
     */
    internal val localOcrAvailable: Boolean = RecognitionOcrProvider.available

    // 识别协调器，首次使用时才创建
    internal val recognitionCoordinator: RecognitionCoordinator by lazy { services.recognitionCoordinator() }

    /**
     * Set by openLoadedLocalVisionReplay and cleared by the other two open* methods. While it is
     * set, forceReplayBypassingMemory refuses to run.
     */
    val onDeviceExperimentMode = mutableStateOf(false)
    /**
     * Set only by openRemoteOnlyReplay; each open* entry point resets the mode flag it does not
     * use.
     */
    val remoteOnlyMode = mutableStateOf(false)
    /**
     * A getter, so each read goes back to the shared service instead of keeping a copy that could
     * fall behind.
     */
    internal val remoteSettings: RemoteRecognitionSettings
        get() = services.remoteSettings
    internal val remoteCapabilitiesClient = RemoteCapabilitiesClient()
    private val remoteRecognitionClient = RemoteRecognitionClient()
    /**
     * Prepares images for remote upload; it is used only inside the preprocessImage lambda handed
     * to RemoteReplaySession.
     */
    private val remoteImagePreprocessor = RemoteImagePreprocessor(applicationContext)
    /**
     * Produces the normalized image bytes behind every image fingerprint here: the capture
     * idempotency key, exact memory lookups and the similar-memory features.
     */
    private val exactImageFingerprintPreprocessor = ExactImageFingerprintPreprocessor(applicationContext)

    // ----- 学习指纹（实验区"学习指纹"管理）-----
    private val learningSettings = RecognitionLearningSettings(services.settings)
    /**
     * Holds learned rules and exact negative memories; change it only through updateLearningState,
     * so that normalization, pruning and persistence happen together.
     */
    val recognitionLearning = mutableStateOf(learningSettings.load())

    /**
     * Persists similar-memory state under the shared settings store; updateSimilarState is its
     * only writer here.
     */
    private val similarSettings = SimilarMemorySettings(services.settings)
    /**
     * Shadow review defaults to on for experimental builds only while nothing is stored under this
     * settings key; once a value is stored, the loaded state is used as it is.
     */
    val similarLearning = mutableStateOf(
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

    /**
     * A copy of the provider's live-suppress state; every call that changes the provider assigns a
     * fresh snapshot right after.
     */
    val similarLiveSuppress = mutableStateOf(SimilarLiveSuppressProvider.snapshot())

    /**
     * Width and height of the last normalized image, set by rememberNormalizedSize.
     * saveHandTestCosmeticRegion needs it to check that a hand-entered region fits, and refuses
     * while it is null.
     */
    val lastNormalizedImageSize = mutableStateOf<Pair<Int, Int>?>(null)

    /**
     * Raw text fields for the hand-test cosmetic region; they are parsed only when
     * saveHandTestCosmeticRegion runs, so partial input is harmless while typing.
     */
    val cosmeticLeftInput = mutableStateOf("")
    val cosmeticTopInput = mutableStateOf("")
    val cosmeticAnchorInput = mutableStateOf("")

    /**
     * Cleared after a successful add in addAccessibilityAllowlistPackage.
     */
    val allowlistPackageInput = mutableStateOf("")

    private val accessibilitySettings = AccessibilityExperimentSettings(services.settings)
    /**
     * Like the similar-memory default: the experiment starts enabled only when nothing is stored
     * under this key and the accessibility provider is available in the build.
     */
    val accessibilityExperiment = mutableStateOf(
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

    /**
     * The hand-test snapshot; the observer registered in init and refreshAccessibilityHandTest
     * keep it current.
     */
    val accessibilityHandTest = mutableStateOf(AccessibilityExperimentProvider.lastSnapshot())

    /**
     * Weight-pack snapshot; it is refreshed after attach in init and after each import, select,
     * unload or delete.
     */
    val externalWeightPacks = mutableStateOf(ExternalWeightPackHost.snapshot())

    /** 端侧模型实验开关。 */
    val localModelExperimentEnabled = mutableStateOf(
        services.settings.get(LOCAL_MODEL_ENABLED_KEY) == "true",
    )

    // 学习数据使用的本机密钥，首次使用时才加载
    private val learningSecret by lazy { learningSettings.loadOrCreateSecret() }

    /**
     * Summary text from LearningCloudSync, filled by refreshLearningCloudStatus on the IO
     * dispatcher.
     */
    val learningCloudStatus = mutableStateOf("")

    /**
     * Shared busy flag for all four learning cloud actions; each returns at once while it is set,
     * so only one of them runs at a time.
     */
    val learningCloudBusy = mutableStateOf(false)

    val learningCloudAuthorized = mutableStateOf(false)

    /**
     * In-memory copy of the remote configuration. Each change below assigns it and calls
     * remoteSettings.saveConfig with the same value, so the two stay equal.
     */
    internal val remoteConfig = mutableStateOf(remoteSettings.loadConfig())
    /**
     * Kept apart from remoteConfig so typing does not change the saved endpoint;
     * authorizeRemoteServer compares it with the endpoint recorded when the probe started.
     */
    internal val remoteEndpointInput = mutableStateOf(remoteConfig.value.endpoint)

    /**
     * Typed token, never stored by this class; a blank value makes probeRemoteCapabilities fall
     * back to the saved token.
     */
    val remoteTokenInput = mutableStateOf("")
    val remoteTokenSaved = mutableStateOf(remoteSettings.token().isNotBlank())
    /**
     * Probe progress and result. The fields recorded at probe start let authorizeRemoteServer
     * detect a configuration change made after the probe.
     */
    val remoteSetup = mutableStateOf(RemoteSetupUi())
    /**
     * The current replay or fingerprint job; a new replay, clearRecognitionReplay and onCleared
     * cancel it.
     */
    private var recognitionReplayJob: Job? = null
    /**
     * The cancellation handle of the running local vision call, or null; runLocalVisionReplay sets
     * it and clears it only while it still holds that run's own handle.
     */
    private var activeLocalModelCancellation: LocalModelCancellation? = null
    /**
     * The job of the running connection test; every probe restart, cancel, config change or
     * revocation cancels it.
     */
    private var remoteProbeJob: Job? = null
    /**
     * Incremented whenever the probe or the remote configuration changes; a probe result is
     * applied only if its captured revision still equals this value.
     */
    internal var remoteProbeRevision = 0L
    /**
     * Incremented by each replay start, clearRecognitionReplay and onCleared. Async replay work
     * captures the value and treats any later mismatch as stale.
     */
    internal var recognitionRevision = 0L
    /**
     * Hex SHA-256 of the normalized capture image, made lazily by beginRecognitionReview for the
     * idempotency key. A new replay or a clear resets it to null, so the next review fingerprints
     * the current image.
     */
    private var captureReviewFingerprint: String? = null
    /**
     * Together with editorEntryId and editorIsCapture, this picks saveEdit's path: correct a
     * posted entry, update a pending draft, or create a draft from a screenshot.
     */
    private var editorDraftId: String? = null
    private var editorEntryId: String? = null
    private var editorIsCapture = false
    /**
     * Makes initializeComposer act only on the first launch action this ViewModel sees.
     */
    private var initialActionHandled = false
    /**
     * The image of the last started replay; beginRecognitionReview falls back to it when
     * captureImage is empty, and forceReplayBypassingMemory replays it.
     */
    private var lastReplayImageRef: String? = null

    val captureImage = mutableStateOf<String?>(null)

    val incomingSharedImage = mutableStateOf<String?>(null)
    val templateProposals = mutableStateOf(listOf<TemplateProposal>())

    /**
     * Seeded from separate snapshot calls; afterwards applyRemoteSnapshot assigns the profiles and
     * the active id together from one snapshot.
     */
    internal val remoteProfiles: MutableState<List<RemoteModelProfile>> = mutableStateOf(remoteSettings.snapshot().profiles)
    internal val remoteActiveId: MutableState<String> = mutableStateOf(remoteSettings.snapshot().activeId)

    /**
     * The input being edited, or null when the editor is closed; changeEdit ignores transforms
     * while it is null.
     */
    var editorInput = mutableStateOf<DraftInput?>(null)
        private set
    /**
     * saveEdit refuses to save until this is true. beginEdit sets it, and screenshot review sets
     * it only for a known direction with no direction conflict.
     */
    var editorDirectionConfirmed by mutableStateOf(false)
        private set
    /**
     * When set on a screenshot draft, saveEdit demands that the user first confirms the entry is
     * booked in CNY.
     */
    var editorCurrencyUnconfirmed by mutableStateOf(false)
        private set
    /**
     * Refreshed by refreshNotificationListenerState and reconnectNotificationListener, not
     * observed live.
     */
    var notificationAccessGranted = mutableStateOf(isNotificationListenerAccessGranted(applicationContext))
        private set

    /**
     * The order matters. The local model provider is initialized before the weight-pack host is
     * attached with its runtime, and the live-suppress provider is attached before its snapshot is
     * taken.
     */
    init {
        LocalModelProvider.initialize(applicationContext)
        // Builds the first ledger view before any screen reads ledgerUi.
        refreshLedger()
        refreshNotificationListenerState()
        SimilarLiveSuppressProvider.attach(services.settings)
        similarLiveSuppress.value = SimilarLiveSuppressProvider.snapshot()
        // Attaching weight packs touches the files directory, so it runs on IO; the snapshot
        // refresh then switches to Main because it writes Compose state.
        viewModelScope.launch(Dispatchers.IO) {
            ExternalWeightPackHost.attach(
                java.io.File(applicationContext.filesDir, "models").toPath(),
                services.settings,
                LocalModelProvider.runtime,
            )
            withContext(Dispatchers.Main) {
                MainViewModelPackSnapshotRefresh(this@MainViewModel)()
            }
        }
        // Accessibility capture is effective only when both the accessibility experiment and the
        // recognition experiment are on; persistAccessibilityState applies the same combination
        // later.
        AccessibilityExperimentProvider.applyConsent(
            accessibilityExperiment.value.experimentEnabled &&
                recognitionExperimentEnabled.value,
            accessibilityExperiment.value.sourceConsents,
        )
        // The callback hands each snapshot to viewModelScope, which runs on the main dispatcher,
        // so the state update happens on the main thread.
        AccessibilityExperimentProvider.observeHandTest { snapshot ->
            viewModelScope.launch {
                MainViewModelHandTestUpdate(this@MainViewModel, snapshot)()
            }
        }
        refreshAccessibilityHandTest()
        // Rebuild the ledger view whenever the ledger's revision changes.
        viewModelScope.launch {
            // Collects for the ViewModel's lifetime; every ledger revision, including those caused
            // by this class's own writes, rebuilds ledgerUi.
            services.ledger.revisions.collect { refreshLedger() }
        }
    }

    companion object {
        const val BUDGET_KEY = "budget_variable_month_cny"
        const val DEVELOPER_OPTIONS_KEY = "developer_options_enabled"
        /**
         * recordVersionTap unlocks developer options on this tap count and starts hinting once
         * three or fewer taps remain.
         */
        private const val DEVELOPER_TAPS = 7
        private const val LOCAL_MODEL_ENABLED_KEY = "recognition_local_model_enabled"
        private const val LOCAL_OCR_ENABLED_KEY = "recognition_local_ocr_enabled"
        private const val RECOGNITION_ENABLED_KEY = "recognition_experiment_enabled"
        private const val KEY_SURFACE_STYLE = "surface_style"
    }

    // Nested snapshot and state holder types used for draft category tasks,
    // learning prefetches and the recognition replay UI state.
    data class RecognitionReplayUi(
        val running: Boolean = false,
        val onDeviceExperiment: Boolean = false,
        val trace: RecognitionTrace? = null,
        val remoteResults: List<RecognitionResult> = emptyList(),
        val localVisionResult: RecognitionResult? = null,
        val localVisionStage: LocalVisionRunStage? = null,
        val remoteMessages: List<String> = emptyList(),
        val remoteUsage: RemoteBudgetUsage? = null,
        val error: String? = null,
        val input: RecognitionInput? = null,
        val recognizedText: String = "",
        val finalResult: RecognitionResult? = null,
        val candidates: List<RecognitionCandidate> = emptyList(),
        val exactMemoryHit: String? = null,
        val sampleFingerprint: String = "",
        val similarShadowReason: String? = null,
        val similarShadowCandidate: String? = null,
        val similarShouldSuppress: Boolean = false,
        val similarHammingDistance: Int? = null
    )

    /**
     * Carries the trace after learning may have replaced its result, plus the id of whichever
     * exact or similar memory settled it; both ids are null when neither did.
     */
    internal data class LearningPrefetch(
        val trace: RecognitionTrace,
        val exactMemoryId: String? = null,
        val similarMemoryId: String? = null
    )

    /**
     * A data class, so isDraftCategoryTaskCurrent can compare captured and current settings,
     * drafts and vocabulary by value.
     */
    private data class DraftCategoryTaskSnapshot(
        val draftId: String,
        val draft: DraftClassificationSnapshot,
        val vocabulary: Set<String>,
        val source: RecognitionSource,
        val remote: RemoteSettingsSnapshot? = null,
        val auto: AutoSettings? = null
    )


    /**
     * The endpoint, tokenHash and configGeneration are recorded when a probe starts; the default
     * -1 generation belongs to a setup where no probe has started.
     */
    data class RemoteSetupUi(
        val probing: Boolean = false,
        val probed: ProbedCapabilities? = null,
        val endpoint: String = "",
        val tokenHash: String = "",
        val configGeneration: Long = -1L,
        val error: String? = null,
    )

    /**
     * Standard uses memories and any reading ability. OnDeviceExperiment uses only the loaded
     * local vision weights, and RemoteOnly uses only remote abilities.
     */
    internal enum class ReplayExecutionMode {
        Standard,
        OnDeviceExperiment,
        RemoteOnly,
    }

    /**
     * Bumping the revision first makes callbacks that are still in flight find themselves stale.
     * The local model is then stopped through its own handle, because cancelling the job alone may
     * not reach a run on the Default dispatcher.
     */
    override fun onCleared() {
        // Stop any recognition work and replay owned by this ViewModel.
        recognitionRevision += 1
        cancelActiveLocalVision()
        recognitionReplayJob?.cancel()
        recognitionReplayJob = null
        super.onCleared()
    }


    /**
     * Only content-scheme URIs are accepted; a file path or any other scheme gets a message and
     * leaves the previous image and replay untouched.
     */
    internal fun selectCaptureImage(uri: String) {
        if (Uri.parse(uri).scheme != ContentResolver.SCHEME_CONTENT) {
            postMessage("请选择系统提供的图片")
            return
        }
        // Clearing first bumps the revision and cancels any replay, so results computed for the
        // old image cannot land on the new one.
        clearRecognitionReplay()
        captureImage.value = uri
    }

    // A screenshot shared from another app.
    internal fun acceptSharedImage(uri: String) {
        // Shared images go through the same content-scheme check, so a rejected share still
        // navigates to the capture screen with the old image.
        selectCaptureImage(uri)
        navigate("capture")
    }

    /**
     * Fingerprints the captured image first, then opens the draft editor from the
     * chosen financial candidate or, without one, from the parsed recognition result.
     */
    internal fun beginRecognitionReview(candidateId: String? = null) {
        // Runs in two passes. Without a fingerprint, the first pass fingerprints the image in a
        // coroutine and calls this method again, and the second pass builds the draft. Does
        // nothing while the session is locked.
        if (unlockSession.locked.value) return
        val current = recognitionReplay.value
        // Results of the on-device experiment are kept apart and can never become a ledger draft.
        if (current.onDeviceExperiment) {
            postMessage("仅端侧实验结果已隔离，不能进入核对记账或正式学习；请新建一笔手工账目。")
            return
        }
        val sourceImage = captureImage.value ?: lastReplayImageRef
        // The fingerprint pass runs only when an image exists; with no image at all, review goes
        // on and the idempotency key falls back to the draft id.
        if (captureReviewFingerprint == null && sourceImage != null) {
            // A running fingerprint or replay job already owns the UI state, so a second tap is
            // ignored rather than starting another pass.
            if (current.running) return
            val originalRevision = recognitionRevision
            // Marks the replay running while fingerprinting, so a repeated tap hits the guard
            // above.
            recognitionReplay.value = current.copy(running = true)
            recognitionReplayJob = viewModelScope.launch {
                try {
                    val normalized = exactImageFingerprintPreprocessor.prepare(sourceImage)
                    // Hashing the normalized bytes rather than the file makes the key depend on
                    // the image content; the result is 64 lowercase hex characters.
                    val fingerprint = MessageDigest.getInstance("SHA-256")
                        .digest(normalized)
                        .joinToString("") { "%02x".format(it) }
                    // Any replay start or clear during preparation bumps the revision; the result
                    // is then dropped and the newer state is left in place.
                    if (originalRevision != recognitionRevision) return@launch
                    captureReviewFingerprint = fingerprint
                    // Puts back the state captured before the pass, which was not running, so the
                    // second pass does not stop at the running guard.
                    recognitionReplay.value = current
                    // The session may lock while the image is prepared; in that case the
                    // fingerprint is kept and the user must start review again.
                    if (!unlockSession.locked.value) {
                        beginRecognitionReview(candidateId)
                    }
                } catch (cancelled: CancellationException) {
                    // Rethrown so cancelling the job still ends the coroutine instead of being
                    // shown as an unreadable image.
                    throw cancelled
                } catch (e: Exception) {
                    // The error is shown only if no newer replay replaced this one.
                    if (originalRevision == recognitionRevision) {
                        recognitionReplay.value = current.copy(
                            running = false,
                            error = "图片无法读取，请重新选择或手动记账"
                        )
                    }
                }
            }
            return
        }
        val financialCandidates = CaptureCandidateReview.financial(current.candidates)
        // An unknown or null id falls back to the first financial candidate; with no financial
        // candidates, the recognition-result path below is used.
        val candidate = candidateId?.let { id ->
            financialCandidates.firstOrNull { it.id == id }
        } ?: financialCandidates.firstOrNull()

        if (candidate != null) {
            // Any conflict message containing the Chinese keyword for direction or for type counts
            // as a direction conflict; this is the same test used in the fallback path.
            val directionConflict = candidate.result.conflicts
                .any { "方向" in it || "类型" in it }
            val review = CaptureCandidateReview.review(candidate, directionConflict)
            // A candidate in a foreign currency is refused outright, since only CNY drafts can be
            // booked.
            if (review.unsupportedCurrency) {
                postMessage("该候选不是人民币，请手工核实币种后手动记账")
                return
            }
            // review.amount is null when no positive amount was found, so the later fallback to
            // zero cannot happen on this path.
            if (review.amount == null) {
                postMessage("该候选没有可用的正金额，请手动填写")
                return
            }
            val candidateDraftId = UUID.randomUUID().toString()
            // Clearing both ids sends saveEdit down its screenshot path, which creates a new draft
            // instead of editing an existing one.
            editorEntryId = null; editorDraftId = null
            editorIsCapture = true
            setEditorDirectionConfirmed(review.directionConfirmed)
            // An Unknown admission, for example a candidate with no currency, lets review go on
            // but makes saveEdit ask for explicit CNY confirmation.
            setEditorCurrencyUnconfirmed(
                CaptureCandidateReview.currencyAdmission(review.currency) ==
                    CaptureCandidateReview.CurrencyAdmission.Unknown
            )
            // The idempotency key mixes the image fingerprint, the candidate id, whether more than
            // one candidate exists, and the draft id; the ledger's duplicate checks rely on this
            // key.
            editorInput.value = DraftInput(
                id = candidateDraftId,
                idempotencyKey = CaptureCandidateReview.fingerprint(
                    captureReviewFingerprint,
                    candidate.id,
                    financialCandidates.size > 1,
                    candidateDraftId
                ),
                occurredAt = System.currentTimeMillis(),
                transactionType = review.transactionType ?: "expense",
                amount = review.amount ?: BigDecimal.ZERO,
                currency = "CNY",
                category = "",
                counterparty = review.counterparty,
                memo = "截图识别（候选 ${candidate.id}） · 请核对交易日期与实际扣款账户"
            )
            navigate("edit")
            return
        }

        // Without a usable candidate, the draft comes from the final result, else the trace's
        // result, else empty fields.
        val result = current.finalResult ?: current.trace?.result
        val fields = result?.fields ?: RecognitionFields()
        // Amount suggestions found in the recognized text; they are used only when the result has
        // no amount and exactly one suggestion exists.
        val manualSuggestions = ScreenshotSuggestions.amounts(current.recognizedText)
        // A direction from the result wins; only Unknown falls back to a direction guessed from
        // the recognized text.
        val trustedDirection = fields.direction.takeIf {
            it != TransactionDirection.Unknown
        } ?: ScreenshotSuggestions.direction(current.recognizedText)
        val currency = fields.currency
        // A null currency passes this check but is then marked unconfirmed below; only an explicit
        // non-CNY currency stops review.
        if (currency != null && currency != "CNY") {
            postMessage("当前只支持人民币，请手工核实币种")
            return
        }
        val draftId = UUID.randomUUID().toString()
        editorEntryId = null; editorDraftId = null
        editorIsCapture = true
        val directionConflict = result?.conflicts
            .orEmpty()
            .any { "方向" in it || "类型" in it }
        // Direction counts as confirmed only when it is known and no conflict mentions direction
        // or type; otherwise the user must choose one in the editor.
        setEditorDirectionConfirmed(
            trustedDirection != TransactionDirection.Unknown &&
                !directionConflict
        )
        setEditorCurrencyUnconfirmed(
            CaptureCandidateReview.currencyAdmission(currency) ==
                CaptureCandidateReview.CurrencyAdmission.Unknown
        )
        // The amount must parse and be positive, otherwise it is zero. For example, no field
        // amount with suggestions ["12.34"] gives 12.34, two suggestions give 0, and "-5" gives 0.
        // The key is "capture:" plus the fingerprint, or plus the draft id when no fingerprint
        // exists.
        editorInput.value = DraftInput(
            id = draftId,
            idempotencyKey = captureReviewFingerprint?.let { "capture:$it" } ?: "capture:$draftId",
            occurredAt = System.currentTimeMillis(),
            transactionType = when (trustedDirection) {
                // Income, Transfer and Refund map to their own types; every other direction,
                // including Unknown, becomes expense.
                TransactionDirection.Income -> "income"
                TransactionDirection.Transfer -> "transfer"
                TransactionDirection.Refund -> "refund"
                else -> "expense"
            },
            amount = (fields.amount ?: manualSuggestions.singleOrNull())?.toBigDecimalOrNull()
                ?.takeIf { it.signum() > 0 } ?: BigDecimal.ZERO,
            currency = "CNY",
            category = "",
            counterparty = fields.counterparty,
            memo = "截图识别 · 请核对交易日期与实际扣款账户"
        )
        navigate("edit")
    }

    // JVM names differ from the delegated properties' private setters, which have these names.
    @JvmName("confirmEditorDirection")
    internal fun setEditorDirectionConfirmed(confirmed: Boolean) { editorDirectionConfirmed = confirmed }

    @JvmName("markEditorCurrencyUnconfirmed")
    private fun setEditorCurrencyUnconfirmed(unconfirmed: Boolean) { editorCurrencyUnconfirmed = unconfirmed }

    /** 新建或改名资金账户；填写了余额时按该余额对账，调整分录可撤销。 */
    internal fun saveAccount(id: String?, name: String, liability: Boolean, balance: String, done: () -> Unit) {
        // Length is checked after trimming, so "  a  " counts as one character and a name of only
        // spaces is rejected.
        val clean = name.trim()
        if (clean.isBlank() || clean.length > 40) {
            postMessage("账户名称需为 1–40 个字符")
            return
        }
        // 这些名称留给收支分类账户使用
        if (clean == "期初权益" || clean.startsWith("支出:") || clean.startsWith("收入:")) {
            postMessage("该名称用于收支分类，请换一个资金账户名称")
            return
        }
        // Null both for a blank field and for text that does not parse; the next check tells these
        // two cases apart.
        val target = balance.takeIf { it.isNotBlank() }?.toBigDecimalOrNull()
        // A balance is rejected with more than two decimals or an absolute value of at least
        // 10^12. For example "12.345" fails on scale, and "-999999999999.99" passes.
        if (balance.isNotBlank() && (target == null || target.scale() > 2 || target.abs() >= BigDecimal("1000000000000"))) {
            postMessage("请输入有效余额，最多两位小数")
            return
        }
        runTask("账户已保存") {
            services.ledger.withBook {
                // Names must be unique across accounts; the account's own id is excluded so
                // renaming to the same name works. The require failure message ends the task.
                require(accounts.values.none { it.id != id && it.name == clean }) { "已有同名账户" }
                // getValue throws for an id that is not in the book, which fails the task instead
                // of creating a new account.
                val old = id?.let { accounts.getValue(it) }
                // A rename keeps the old kind and currency; a new account gets a random id, asset
                // or liability from the flag, and CNY.
                val account = old?.copy(name = clean)
                    ?: AccountSnapshot(UUID.randomUUID().toString(), clean, if (liability) "liability" else "asset", "CNY")
                upsertAccount(account)
                // Reconciliation happens only when a balance was typed; leaving the field blank
                // saves the name alone.
                if (target != null) {
                    // 负债账户的余额按负数记入总账
                    val adjustment = reconcileAccount(
                        account.id,
                        if (account.kind == "liability") target.negate() else target,
                        System.currentTimeMillis()
                    )
                    // A null adjustment means the balance already matched; otherwise the message's
                    // undo action revokes the adjusting entry.
                    if (adjustment != null) {
                        feedback.postMessage("余额已核对，未计入收支") { revokeLocalEntry(adjustment) }
                    }
                }
            }
            // Runs inside the task after the book write returns, so a failed write skips the
            // callback.
            done()
        }
    }

    /**
     * Liability balances are stored negative and shown positive. The value is rounded half-even to
     * two places; for example, a liability with native balance -1234.565 shows as "1234.56".
     */
    internal fun accountBalance(id: String): String = services.ledger.peek {
        val snapshot = accounts[id]
        val balance = if (snapshot?.kind == "liability") nativeBalance(id).negate() else nativeBalance(id)
        balance.setScale(2, RoundingMode.HALF_EVEN).toPlainString()
    }

    internal fun navigate(route: String) { navigationRequest.value = route }

    /**
     * The whole book is passed as the receiver of peek; any failure in building proposals shows an
     * empty list instead of an error.
     */
    internal fun refreshTemplateProposals() {
        templateProposals.value = runCatching {
            services.templates.proposals(services.ledger.peek { this })
        }.getOrElse { emptyList() }
    }

    /**
     * Refreshes right after each decision so the list shows the rule's new state.
     */
    internal fun setTemplateEnabled(ruleId: String, enabled: Boolean) {
        services.templates.decide(services.ledger.peek { this }, ruleId, if (enabled) TemplateAction.Enable else TemplateAction.Disable)
        refreshTemplateProposals()
    }

    internal fun setTemplateAutoPost(ruleId: String, approved: Boolean) {
        services.templates.decide(services.ledger.peek { this }, ruleId, if (approved) TemplateAction.ApproveAutoPost else TemplateAction.RevokeAutoPost)
        refreshTemplateProposals()
    }

    /** 给未分类草稿补分类：先按同商户历史在本地补全，没有本地建议时交给模型识别。 */
    internal fun completeDraftCategory(draftId: String) {
        // Local-first
        val localSuggestion = services.ledger.peek {
            // Each null return means there is nothing to fill: the draft is missing or already has
            // a category.
            val draftInput = drafts[draftId]?.input ?: return@peek null
            if (!draftInput.category.isNullOrBlank()) return@peek null
            // The vocabulary is the expense account names with the expense prefix removed, plus
            // the catalog's categories, blanks dropped and duplicates merged.
            // isDraftCategoryTaskCurrent recomputes this exact set, so the two must stay in step.
            val cats = (accounts.values.filter { it.kind == "expense" }.map { it.name.removePrefix("支出:") } + BookkeepingCatalog.expenseCategories).filter { it.isNotBlank() }.toSet()
            CategorySuggestion.forCounterparty(draftInput.counterparty, ConfirmedRecordSource.from(this), cats)?.let { suggestion ->
                Triple(suggestion, cats, TrustedNotificationIntake.classificationSnapshot(this, draftId)!!)
            }
        }
        // ok is false when the draft changed after the snapshot; the message then asks the user to
        // check the draft again.
        if (localSuggestion != null) {
            val (suggestion, cats, snap) = localSuggestion
            val ok = services.ledger.withBook { TrustedNotificationIntake.applyModelCategory(this, draftId, suggestion, cats, expectedRevision = snap) }
            postMessage(if (ok) "已按同商户历史补全分类：$suggestion" else "草稿已变化，分类未写入，请重新核对")
            refreshLedger()
            return
        }
        // Model path
        val snap = services.ledger.peek {
            val draftInput = drafts[draftId]?.input ?: return@peek null
            if (!draftInput.category.isNullOrBlank()) return@peek null
            val cats = (accounts.values.filter { it.kind == "expense" }.map { it.name.removePrefix("支出:") } + BookkeepingCatalog.expenseCategories).filter { it.isNotBlank() }.toSet()
            val draftSnap = TrustedNotificationIntake.classificationSnapshot(this, draftId) ?: return@peek null
            DraftCategoryTaskSnapshot(
                draftId = draftId,
                draft = draftSnap,
                vocabulary = cats,
                source = sourceForDraft(draftInput)
            )
        }
        if (snap == null) { postMessage("没有可用的分类建议"); return }
        // Remote and auto settings are captured at request time; isDraftCategoryTaskCurrent later
        // compares them, so a settings change in between blocks the write.
        val requestSnapshot = snap.copy(remote = remoteSettings.snapshot(), auto = services.autoSettings.state.value)
        // The destructuring follows constructor order: draftId, draft, vocabulary, source, remote,
        // auto.
        val (_, draftSnapshot, categories, source, settings, _) = requestSnapshot
        val input = draftSnapshot.input
        // An empty vocabulary leaves the model nothing to choose from, so the task is not queued.
        if (categories.isEmpty()) { postMessage("没有可用的分类建议"); return }
        postMessage("正在通过模型识别分类…")
        viewModelScope.launch { draftCategoryCompletion(draftId, input, source, settings, categories, draftSnapshot) }
    }

    /** 模型补分类：只有任务仍是该草稿的最新任务、且草稿、设置与词表都未变时才写入。 */
    private suspend fun draftCategoryCompletion(
        draftId: String,
        input: DraftInput,
        source: RecognitionSource,
        settings: RemoteSettingsSnapshot?,
        categories: Set<String>,
        draftSnapshot: DraftClassificationSnapshot,
    ) {
        // Each request for the same draft gets the next number, so an older task for that draft is
        // stale from this point on.
        val taskRevision = nextDraftCategoryTaskRevision(draftId)
        // The auto settings are read again when the coroutine starts, so this snapshot is what the
        // currency checks compare against.
        val snapshot = DraftCategoryTaskSnapshot(draftId, draftSnapshot, categories, source, settings, services.autoSettings.state.value)
        // The candidate standing for the draft; its id is used both to request classification and
        // to find the answer in the result.
        val classification = TrustedNotificationIntake.classifyTarget(draftId, input)
        val eventKey = "draft:category:$draftId"
        // Queued at Background priority as a Classify task that asks only for Category; the task
        // key carries the per-draft revision.
        val outcome = services.recognition.submit(
            RecognitionTaskKey(eventKey, taskRevision, "category"),
            RecognitionQueuePriority.Background,
            RecognitionOrchestrationTask(
                eventId = eventKey,
                input = RecognitionInput(
                    id = eventKey,
                    revision = taskRevision,
                    source = source,
                    capturedAtMillis = input.occurredAt,
                    text = listOfNotNull(input.counterparty, input.memo).joinToString(" "),
                ),
                requestedFields = setOf(RecognitionRequestedField.Category),
                candidates = listOf(classification),
                taskKind = RecognitionTaskKind.Classify,
                classification = setOf(classification.id),
            ),
            draftClassifyPolicy(snapshot, taskRevision),
        )
        // Only an Executed outcome holding an orchestration result can yield a category; a refusal
        // or any other value leaves it null.
        val category = ((outcome as? RecognitionQueueOutcome.Executed<*>)?.value as? RecognitionOrchestrationResult)
            ?.candidates?.firstOrNull { it.id == classification.id }?.extras?.categoryId
        // The short-circuit skips the book write unless a category came back and the task is still
        // current; applyModelCategory then checks the draft snapshot once more.
        val written = category != null && isDraftCategoryTaskCurrent(snapshot, taskRevision) &&
            services.ledger.withBook { TrustedNotificationIntake.applyModelCategory(this, draftId, category, categories, expectedRevision = draftSnapshot) }
        postMessage(if (written) "已由模型补全分类：$category" else "模型未给出可写入的分类，草稿未修改")
        refreshLedger()
    }

    /**
     * send and currentEpoch are lambdas evaluated by the queue, so they read settings and the book
     * at send time rather than at submit time.
     */
    private fun draftClassifyPolicy(
        snapshot: DraftCategoryTaskSnapshot,
        taskRevision: Long,
    ): RecognitionOrchestrationPolicy = RecognitionOrchestrationPolicy(
        sourceRemoteEligible = true,
        localResident = true,
        send = {
            val auto = services.autoSettings.state.value
            val config = services.remoteSettings.loadConfig()
            when (snapshot.source) {
                // A notification draft needs automatic capture on, the remote-model switch on, and
                // a grant covering notifications; other sources need an authorized config whose
                // grant covers that source.
                RecognitionSource.Notification ->
                    auto.enabled && auto.remoteModel &&
                        config.grant()?.sources?.contains(RecognitionSource.Notification) == true

                else ->
                    config.authorized &&
                        config.grant()?.sources?.contains(snapshot.source) == true
            }
        },
        currentEpoch = { isDraftCategoryTaskCurrent(snapshot, taskRevision) },
        categoryVocabulary = snapshot.vocabulary,
    )

    /**
     * Only drafts whose externalId starts with "notification:" count as notification-sourced;
     * every other draft, manual ones included, is treated as a selected image.
     */
    private fun sourceForDraft(input: DraftInput): RecognitionSource = when {
        input.externalId?.startsWith("notification:") == true -> RecognitionSource.Notification
        else -> RecognitionSource.SelectedImage
    }

    /**
     * The first task for a draft gets revision 1, since a missing entry counts as 0.
     */
    private fun nextDraftCategoryTaskRevision(draftId: String): Long {
        val next = (draftCategoryTaskRevisions[draftId] ?: 0L) + 1
        draftCategoryTaskRevisions[draftId] = next
        return next
    }

    // A category task is current only while its revision, settings, draft and vocabulary are unchanged.
    private fun isDraftCategoryTaskCurrent(snapshot: DraftCategoryTaskSnapshot, taskRevision: Long): Boolean =
        draftCategoryTaskRevisions[snapshot.draftId] == taskRevision &&
            snapshot.remote == remoteSettings.snapshot() &&
            snapshot.auto == services.autoSettings.state.value &&
            services.ledger.peek { book ->
                TrustedNotificationIntake.classificationSnapshot(book, snapshot.draftId) == snapshot.draft &&
                    (book.accounts.values.filter { it.kind == "expense" }
                        .map { it.name.removePrefix("支出:") } +
                        BookkeepingCatalog.expenseCategories)
                        .filter(String::isNotBlank)
                        .toSet() == snapshot.vocabulary
            }

    /**
     * Builds a fresh store on each access, so it reads the current settings rather than a cached
     * view.
     */
    private val remoteProfileStore get() = RemoteModelProfileStore(services.settings)
    /**
     * Takes one snapshot and copies profiles, active id, config and endpoint from it, so the four
     * states never mix two different snapshots.
     */
    private fun applyRemoteSnapshot() {
        val snapshot = remoteSettings.snapshot()
        remoteProfiles.value = snapshot.profiles
        remoteActiveId.value = snapshot.activeId
        remoteConfig.value = snapshot.config
        remoteEndpointInput.value = snapshot.config.endpoint
    }
    internal fun refreshRemoteProfiles() = applyRemoteSnapshot()
    internal fun hasRemoteKey(profileId: String): Boolean = remoteProfileStore.hasToken(profileId)
    internal fun selectRemoteProfile(profileId: String) {
        // The states are reloaded only when the switch succeeded.
        if (remoteSettings.switchProfile(profileId)) applyRemoteSnapshot()
        postMessage("已切换模型配置")
    }
    internal fun removeRemoteProfile(profileId: String) {
        // Reloads afterwards, since removing a profile may change which profile is active and
        // therefore the config.
        remoteSettings.removeProfile(profileId)
        applyRemoteSnapshot()
        postMessage("已删除该模型配置及其密钥")
    }
    // 版本号点击计数
    private var versionTapCount = 0
    /**
     * For example, taps one to three say nothing, taps four, five and six post the remaining count
     * of 3, 2 and 1, and the seventh stores the flag. The counter lives in memory, so it starts
     * again at zero with a new ViewModel.
     */
    internal fun recordVersionTap() {
        if (developerOptionsUnlocked.value) {
            postMessage("开发者选项已开启")
            return
        }
        versionTapCount += 1
        val remaining = DEVELOPER_TAPS - versionTapCount
        if (remaining <= 0) {
            services.settings.put(DEVELOPER_OPTIONS_KEY, "true")
            developerOptionsUnlocked.value = true
            postMessage("开发者选项已开启")
        } else if (remaining <= 3) {
            postMessage("再点击 $remaining 次开启开发者选项")
        }
    }
    /**
     * Standard replay leaves both memory checks on; each of the two experimental wrappers below
     * bypasses exact and similar memory.
     */
    internal fun replaySelectedImage(imageRef: String) =
        replaySelectedImage(imageRef, false, false, ReplayExecutionMode.Standard)

    internal fun replaySelectedImageOnDeviceExperiment(imageRef: String) =
        replaySelectedImage(imageRef, true, true, ReplayExecutionMode.OnDeviceExperiment)

    internal fun replaySelectedImageRemoteOnly(imageRef: String) =
        replaySelectedImage(imageRef, true, true, ReplayExecutionMode.RemoteOnly)

    private fun replaySelectedImage(
        imageRef: String,
        bypassExactMemory: Boolean,
        bypassSimilarMemory: Boolean = bypassExactMemory,
        mode: ReplayExecutionMode,
    ) {
        // A locked session ignores the request without touching the current replay.
        if (unlockSession.locked.value) return
        // Config and call context come from one snapshot, so the capability check and the replay
        // target agree.
        val snapshot = remoteSettings.snapshot()
        val initialRemote = snapshot.config
        val context = snapshot.callContext
        val localVisionReady = localModelExperimentEnabled.value &&
            ExternalWeightPackHost.hasLoadedRuntime()
        // Remote-only passes false for local OCR, so only remote reading counts. Standard accepts
        // remote reading with local OCR, or ready local vision weights.
        val canRead = when (mode) {
            ReplayExecutionMode.OnDeviceExperiment -> localVisionReady
            ReplayExecutionMode.RemoteOnly -> initialRemote.canReplaySelectedImage(false)
            ReplayExecutionMode.Standard ->
                initialRemote.canReplaySelectedImage(localOcrAvailable && localOcrEnabled.value) ||
                    localVisionReady
        }
        // Without the recognition experiment or any reading ability, an error-only replay state is
        // shown and nothing is started.
        if (!recognitionExperimentEnabled.value || !canRead) {
            recognitionReplay.value = RecognitionReplayUi(
                onDeviceExperiment = mode == ReplayExecutionMode.OnDeviceExperiment,
                error =
                    if (!recognitionExperimentEnabled.value) "请先开启截图识别"
                    else if (mode == ReplayExecutionMode.OnDeviceExperiment) "仅端侧实验需要先选用并成功加载已校验的端侧视觉权重"
                    else if (mode == ReplayExecutionMode.RemoteOnly) "仅远端模式需要先在模型中心配置并授权远程视觉模型或远程 OCR"
                    else "当前没有可读取图片的能力：请开启本地 OCR，或在模型中心选用已校验的端侧视觉权重，或配置并授权远程视觉模型",
            )
            return
        }
        // The old local model run and job are stopped before the revision changes, so they end
        // instead of only being ignored.
        cancelActiveLocalVision()
        recognitionReplayJob?.cancel()
        // Each replay takes a new revision so results of older replays can be told apart.
        recognitionRevision += 1
        val revision = recognitionRevision
        // The image becomes the current capture; the fingerprint is reset because it belonged to
        // the previous image.
        lastReplayImageRef = imageRef
        captureImage.value = imageRef
        captureReviewFingerprint = null
        // A fresh running state; fields left from the previous replay are dropped.
        recognitionReplay.value = RecognitionReplayUi(
            running = true,
            onDeviceExperiment = mode == ReplayExecutionMode.OnDeviceExperiment,
        )
        // Collects the remote stages that were actually sent; runSelectedImageReplay receives it
        // along with the other inputs.
        val sentStages = mutableListOf<RemoteStage>()
        recognitionReplayJob = viewModelScope.launch {
            runSelectedImageReplay(
                revision,
                imageRef,
                snapshot,
                mode,
                localVisionReady,
                context,
                bypassExactMemory,
                bypassSimilarMemory,
                sentStages,
            )
        }
    }

    // Learned rules, then exact and similar negative memories, may settle the trace before the remote call.
    internal suspend fun applyLearningBeforeRemote(
        input: RecognitionInput,
        localTrace: RecognitionTrace,
        bypassExactMemory: Boolean,
        bypassSimilarMemory: Boolean,
    ): LearningPrefetch {
        // Order matters: an enabled learned rule wins first, then an exact negative memory, then a
        // similar negative memory; the first one that applies returns at once.
        val now = System.currentTimeMillis()
        val currentLearning = recognitionLearning.value
        // A match yields the rule and the result it produces; the rule's hit count goes up and its
        // result replaces the local one.
        LearningManagement.matchEnabled(currentLearning.rules, input, localTrace.ocr.text, now)?.let { rule ->
            updateLearningState { state ->
                state.copy(rules = state.rules.map { if (it.id == rule.first.id) it.copy(hitCount = it.hitCount + 1) else it })
            }
            val result = rule.second
            // The route is recomputed for the substituted result so later steps follow the learned
            // verdict.
            val trace = localTrace.copy(result = result, route = RecognitionRouter.decide(input, result, RecognitionPolicy(true)))
            return LearningPrefetch(trace)
        }
        // The exact lookup needs negative memory on, at least one stored memory, and no bypass,
        // since preparing the fingerprint costs an image decode.
        if (!bypassExactMemory && currentLearning.negativeMemoryEnabled && currentLearning.memories.isNotEmpty()) {
            // requireNotNull throws when the input has no image; that failure reaches the caller
            // instead of being treated as a miss.
            val fingerprint = exactImageFingerprintPreprocessor.prepare(requireNotNull(input.imageRef))
            val memory = LearningManagement.findExactMemory(
                currentLearning.memories, learningSecret, input, ExactMemoryModality.NormalizedImage, fingerprint, now,
                localFinancialBoundary = false,
                currentFinancial = localTrace.result.verdict == RecognitionVerdict.Financial && localTrace.result.fields.amount != null,
            )
            if (memory != null) {
                updateLearningState { state ->
                    state.copy(memories = state.memories.map { if (it.id == memory.id) it.copy(hitCount = it.hitCount + 1) else it })
                }
                // A hit forces a NonFinancial rules-stage result whose evidence names the exact
                // fingerprint, so the remote call is not needed.
                val result = RecognitionResult(
                    verdict = RecognitionVerdict.NonFinancial,
                    evidence = listOf(TextEvidence("精确图像指纹", 0, 0, "scene")),
                    stage = RecognitionStage.Rules, engineVersion = "exact-negative-memory/1",
                )
                val trace = localTrace.copy(result = result, route = RecognitionRouter.decide(input, result, RecognitionPolicy(true)))
                return LearningPrefetch(trace, exactMemoryId = memory.id)
            }
        }

        // Similar review runs only when not bypassed and shadow review is on; otherwise the local
        // trace passes through unchanged.
        if (bypassSimilarMemory || !similarLearning.value.shadowEnabled) return LearningPrefetch(localTrace)
        val review = reviewSimilarMemory(input, localTrace.ocr.text, localTrace.result, now)
        if (review.shouldSuppress) {
            val result = RecognitionResult(
                verdict = RecognitionVerdict.NonFinancial,
                evidence = listOf(TextEvidence("相似图像记忆", 0, 0, "scene")),
                stage = RecognitionStage.Rules,
                engineVersion = "similar-negative-memory/1",
            )
            val trace = localTrace.copy(result = result, route = RecognitionRouter.decide(input, result, RecognitionPolicy(true)))
            // The similar memory's exact origin id is reported, so recordLearningOutcome can count
            // the hit against it.
            return LearningPrefetch(trace, similarMemoryId = review.candidate?.exactOrigin?.id)
        }
        return LearningPrefetch(localTrace)
    }

    /**
     * Compares the image against similar negative memories. The OCR text replaces the input text,
     * the features are computed from the normalized image and cosmetic region, and the policy
     * decides whether a close match may suppress.
     */
    private suspend fun reviewSimilarMemory(
        input: RecognitionInput,
        ocrText: String,
        result: RecognitionResult,
        now: Long,
    ): SimilarMemoryReview {
        val shadowInput = input.copy(text = ocrText)
        val normalizedImage = try {
            exactImageFingerprintPreprocessor.prepare(requireNotNull(input.imageRef))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return SimilarMemoryReview(candidate = null, decisionCode = "无法生成稳定图像指纹")
        }
        // Recording the size lets the hand-test region form check fit against this image.
        rememberNormalizedSize(normalizedImage)
        val cosmeticRegion = similarRegion()
        // Feature extraction is CPU work, so it moves to the Default dispatcher.
        val features = withContext(Dispatchers.Default) {
            SimilarImageShadow.features(
                localInput = shadowInput,
                normalizedImage = normalizedImage,
                region = cosmeticRegion,
            )
        }
        // structuredFinancial marks a financial verdict from the rules stage, and
        // modelDraftAccepted is set whenever the result lists conflicts; recordLearningOutcome
        // passes the same gates.
        return SimilarMemoryManagement.review(
            memories = similarLearning.value.memories,
            input = shadowInput,
            features = features,
            nowEpochMillis = now,
            structuredFinancial = result.stage == RecognitionStage.Rules &&
                result.verdict == RecognitionVerdict.Financial,
            // True unless the result is a non-financial verdict with empty fields and no financial evidence.
            localFieldsAccepted = result.verdict == RecognitionVerdict.Financial ||
                result.fields != RecognitionFields() ||
                result.evidence.any { it.field in setOf("amount", "currency", "direction", "transactionSucceeded", "counterparty") },
            modelDraftAccepted = result.conflicts.isNotEmpty(),
            policy = similarPolicy(normalizedImage = normalizedImage, region = cosmeticRegion),
        )
    }

    /**
     * A region saved for live suppression comes first, then the accepted reviewed region; null
     * when neither exists.
     */
    private fun similarRegion(): ReviewedCosmeticRegion? =
        SimilarLiveSuppressProvider.regionForFeatures() ?: SimilarImageShadow.acceptedRegion()

    /**
     * Live suppression is asked for only with a region that fits the current image. The review
     * version comes from that region, or from the manifest when it has exactly one entry; with
     * zero or several entries it stays null.
     */
    private fun similarPolicy(
        normalizedImage: ByteArray,
        region: ReviewedCosmeticRegion?,
    ): SimilarMemoryPolicy = SimilarMemoryPolicy(
        shadowEnabled = similarLearning.value.shadowEnabled,
        liveSuppressAllowed = SimilarLiveSuppressProvider.liveSuppressAllowed(
            regionFitsCurrentImage = region != null &&
                SimilarImageShadow.regionFits(normalizedImage = normalizedImage, region = region),
        ),
        reviewVersion = region?.reviewVersion ?: ReviewedCosmeticRegionManifest.entries.singleOrNull()?.reviewVersion,
    )

    private fun rememberNormalizedSize(normalizedImage: ByteArray) {
        lastNormalizedImageSize.value = ExactImagePixels.size(normalizedImage)
    }

    /**
     * Builds a trace for a replay that could not read text. The error goes into the OCR result and
     * the reasons, with an Unknown verdict and a "disabled" risk tag, and the route is still
     * decided from the given policy.
     */
    internal fun emptyRecognitionTrace(
        input: RecognitionInput,
        policy: RecognitionPolicy,
        error: String,
    ): RecognitionTrace {
        val ocr = OcrResult("", emptyList(), error)
        val result = RecognitionResult(
            verdict = RecognitionVerdict.Unknown,
            reasons = listOf("OCR 结果：$error"),
            stage = RecognitionStage.Ocr,
            riskTag = "disabled",
        )
        return RecognitionTrace(input, ocr, result, RecognitionRouter.decide(input, result, policy))
    }

    /**
     * Runs one remote replay session. A custom model gets its own client built for the target
     * config, while the default target reuses the shared client. The session is told it is current
     * only while the revision and the model target both stay unchanged.
     */
    private suspend fun runRemoteReplay(
        input: RecognitionInput,
        localTrace: RecognitionTrace,
        policy: RecognitionPolicy,
        config: RemoteRecognitionConfig,
        revision: Long,
        targetSnapshot: RemoteModelCallContext,
        onSent: (RemoteStage) -> Unit = {},
    ): RecognitionReplayUi {
        val targetConfig = targetSnapshot.asTarget(config)
        val session = RemoteReplaySession(
            client = if (targetSnapshot.customModel) RemoteRecognitionClient(config = targetConfig) else remoteRecognitionClient,
            history = remoteSettings,
            target = targetSnapshot,
            experimentEnabled = recognitionExperimentEnabled.value,
            imageNetworkAllowed = { remoteImageNetworkAllowed(targetConfig) },
            preprocessImage = { remoteImagePreprocessor.prepare(requireNotNull(input.imageRef)) },
            // The replay is dropped once a newer recognition started or the model target changed.
            isCurrent = { revision == recognitionRevision && remoteSettings.callContext().stillMatches(targetSnapshot) },
            onSent = onSent,
        )
        // The returned state has running false by default, so assigning it ends the spinner.
        val outcome = session.run(input, localTrace, policy, targetConfig)
        return RecognitionReplayUi(
            trace = localTrace,
            remoteResults = outcome.remoteResults,
            remoteMessages = outcome.remoteMessages,
            remoteUsage = outcome.remoteUsage,
            input = input,
            recognizedText = outcome.finalText,
            finalResult = outcome.finalResult,
        )
    }

    /**
     * Submits a foreground extraction task that asks for amount, currency, direction, counterparty
     * and success. A financial rules result is passed as a seed candidate; the result is the first
     * financial candidate or, failing that, the local one.
     */
    internal suspend fun runUnifiedReplay(
        input: RecognitionInput,
        localTrace: RecognitionTrace,
        revision: Long,
        targetSnapshot: RemoteModelCallContext,
    ): RecognitionReplayUi {
        // Expense category names (without the "支出:" prefix) and all known account ids.
        val vocabulary = services.ledger.peek {
            accounts.values.filter { it.kind == "expense" }
                .map { it.name.removePrefix("支出:") } to accounts.keys.toSet()
        }
        // The config is read once to decide whether remote execution is eligible at all; the send
        // lambda reads it again at send time and also checks the target.
        val config = remoteSettings.loadConfig()
        return when (val outcome = services.recognition.submit(
            RecognitionTaskKey("capture:${input.id}", revision, "capture-extract"),
            RecognitionQueuePriority.Foreground,
            RecognitionOrchestrationTask(
                eventId = "capture:${input.id}",
                input = input.copy(text = localTrace.ocr.text),
                requestedFields = setOf(
                    RecognitionRequestedField.Amount, RecognitionRequestedField.Currency,
                    RecognitionRequestedField.Direction, RecognitionRequestedField.Counterparty,
                    RecognitionRequestedField.TransactionSucceeded,
                ),
                candidates = listOfNotNull(ruleSeedCandidate(localTrace.result)),
                taskKind = RecognitionTaskKind.Extract,
            ),
            RecognitionOrchestrationPolicy(
                localResident = true,
                sourceRemoteEligible = config.authorized,
                send = { remoteSettings.loadConfig().authorized && remoteSettings.callContext().stillMatches(targetSnapshot) },
                currentEpoch = { revision == recognitionRevision },
                categoryVocabulary = vocabulary.first.filter(String::isNotBlank).toSet(),
                accountIds = vocabulary.second,
            ),
        )) {
            is RecognitionQueueOutcome.Refused -> RecognitionReplayUi(
                trace = localTrace,
                input = input,
                recognizedText = localTrace.ocr.text,
                finalResult = localTrace.result,
                error = "识别队列未执行：${refusalLabel(outcome.reason)}",
            )
            is RecognitionQueueOutcome.Executed<*> -> {
                // Messages list every attempt except those by the "rules" executor, and end with
                // the orchestration's final reason.
                val result = outcome.value as RecognitionOrchestrationResult
                RecognitionReplayUi(
                    trace = localTrace,
                    remoteMessages = result.attempts.filter { it.executorId != "rules" }
                        .map(::attemptLabel) + "最终：${result.reason}",
                    remoteUsage = remoteSettings.loadUsage(),
                    input = input,
                    recognizedText = localTrace.ocr.text,
                    finalResult = primaryCandidateResult(result.candidates) ?: localTrace.result,
                    candidates = result.candidates,
                )
            }
        }
    }

    // Prefers the first financial candidate, otherwise falls back to the first candidate.
    private fun primaryCandidateResult(candidates: List<RecognitionCandidate>) =
        candidates.firstOrNull { it.result.verdict == RecognitionVerdict.Financial }?.result
            ?: candidates.firstOrNull()?.result

    // Turns a financial rules result with an amount into a seed candidate listing the fields it already provides.
    private fun ruleSeedCandidate(result: RecognitionResult?): RecognitionCandidate? {
        // Only a financial result from the rules stage that has an amount becomes a seed; anything
        // else sends the task without candidates.
        if (result == null || result.stage != RecognitionStage.Rules || result.verdict != RecognitionVerdict.Financial) return null
        val fields = result.fields
        if (fields.amount == null) return null
        // Lists the fields the seed already provides. For example, amount and currency with an
        // Unknown direction give {Amount, Currency}, so the executors know what remains to fill.
        val provided = buildSet<RecognitionRequestedField> {
            if (fields.amount != null) add(RecognitionRequestedField.Amount)
            if (fields.currency != null) add(RecognitionRequestedField.Currency)
            if (fields.direction != TransactionDirection.Unknown) add(RecognitionRequestedField.Direction)
            if (fields.counterparty != null) add(RecognitionRequestedField.Counterparty)
            if (fields.transactionSucceeded != null) add(RecognitionRequestedField.TransactionSucceeded)
        }
        return RecognitionCandidate(
            id = "rules-primary",
            result = result,
            providedFields = provided,
        )
    }

    /**
     * Joins location, modality and reason with " · ". A null location is replaced by the executor
     * id, and a null modality becomes an empty string that takeIf drops; for example Remote, Image
     * and a reason give three parts.
     */
    private fun attemptLabel(attempt: StageAttempt): String =
        listOfNotNull(
            when (attempt.location) {
                RecognitionExecutorLocation.Device -> "端侧"
                RecognitionExecutorLocation.Remote -> "远端"
                null -> attempt.executorId
            },
            when (attempt.modality) {
                RecognitionExecutorModality.Text -> "文字"
                RecognitionExecutorModality.Image -> "图片"
                null -> ""
            }.takeIf(String::isNotEmpty),
            attempt.reason,
        ).joinToString(" · ")

    /**
     * An exhaustive when, so adding a refusal kind fails compilation here until it gets a label.
     */
    private fun refusalLabel(refusal: RecognitionQueueRefusal): String =
        when (refusal) {
            RecognitionQueueRefusal.Duplicate -> "同一任务已处理过"
            RecognitionQueueRefusal.Superseded -> "已被更新的请求取代"
            RecognitionQueueRefusal.BacklogFull -> "待处理队列已满，请稍后重试"
            RecognitionQueueRefusal.Stopped -> "识别队列已停止"
        }

    /**
     * The local text result becomes the "previous" state, with a note that nothing goes remote.
     * The input's own revision is used, so stage reports from an outdated run are dropped.
     */
    internal suspend fun runOnDeviceExperimentReplay(
        input: RecognitionInput,
        localTrace: RecognitionTrace,
    ): RecognitionReplayUi =
        runLocalVisionReplay(
            input = input,
            localTrace = localTrace,
            previous = RecognitionReplayUi(
                onDeviceExperiment = true,
                trace = localTrace,
                input = input,
                recognizedText = localTrace.ocr.text,
                finalResult = localTrace.result,
                remoteMessages = listOf("仅端侧实验：未读取远程授权、未发起远程调用，也不会写入正式学习或账本。"),
            ),
            onDeviceExperiment = true,
            revision = input.revision,
        )

    /**
     * Delegates to runRemoteReplay and appends a remote-only note; distinct keeps the note from
     * appearing twice if the session already added it.
     */
    internal suspend fun runRemoteOnlyReplay(
        input: RecognitionInput,
        localTrace: RecognitionTrace,
        policy: RecognitionPolicy,
        config: RemoteRecognitionConfig,
        revision: Long,
        context: RemoteModelCallContext,
        onSent: (RemoteStage) -> Unit = {},
    ): RecognitionReplayUi {
        val remote = runRemoteReplay(
            input = input,
            localTrace = localTrace,
            policy = policy,
            config = config,
            revision = revision,
            targetSnapshot = context,
            onSent = onSent,
        )
        return remote.copy(
            remoteMessages = (remote.remoteMessages + "仅远端模式：未使用本地 OCR/端侧模型，也不写入正式学习统计").distinct(),
        )
    }

    /**
     * Runs the local vision model on the text recognized earlier, asking it for the fields still
     * missing from the earlier final result. The result is accepted only when the run completed
     * and the candidate verifier passes it.
     */
    private suspend fun runLocalVisionReplay(
        input: RecognitionInput,
        localTrace: RecognitionTrace,
        previous: RecognitionReplayUi,
        onDeviceExperiment: Boolean = false,
        revision: Long = recognitionRevision,
    ): RecognitionReplayUi {
        val localModel = LocalModelProvider.runtime
        // Registered as activeLocalModelCancellation for the duration of the call, so
        // cancelActiveLocalVision can stop this run.
        val cancellation = LocalModelCancellation(90_000L)
        // The previous state must carry a final result, because the model is asked only for the
        // fields missing from it; a missing one throws here.
        val finalResult = requireNotNull(previous.finalResult)
        // The model reviews the previously recognized text, not the input's own text.
        val modelInput = input.copy(text = previous.recognizedText)
        // Remembers the last stage reached, so an unfinished or failed run can still show how far
        // it got.
        var lastStage = LocalVisionRunStage.ReadingInput
        var completed = false
        // Every stage is recorded, but only experiment mode posts it to the UI, on Main.immediate,
        // and only while the revision is unchanged.
        fun reportStage(next: LocalVisionRunStage) {
            lastStage = next
            if (onDeviceExperiment) {
                viewModelScope.launch(Dispatchers.Main.immediate) {
                    if (revision != recognitionRevision) return@launch
                    ReplayStageReport(revision, this@MainViewModel, next)()
                }
            }
        }
        if (onDeviceExperiment) {
            reportStage(LocalVisionRunStage.ReadingInput)
        }
        val model = try {
            activeLocalModelCancellation = cancellation
            withContext(Dispatchers.Default) {
                localModel.reviewTransaction(
                    input = modelInput,
                    missingFields = finalResult.missing,
                    cancellation = cancellation,
                    onProgress = ::reportStage,
                )
            }.also {
                // Set only when the model returned normally; failures and cancellation leave it
                // false, which skips verification.
                completed = true
            }
        } catch (cancelled: CancellationException) {
            // The native run is stopped before rethrowing, since cancelling the coroutine alone
            // may leave the model running.
            localModel.cancel(cancellation)
            throw cancelled
        } catch (error: Exception) {
            // A model failure becomes an Unknown result carrying the error text in missing, with
            // the runtime id and version as the engine version.
            RecognitionResult(
                RecognitionVerdict.Unknown,
                missing = listOf("端侧视觉模型失败：${error.message ?: "未知错误"}"),
                stage = RecognitionStage.VisionModel,
                engineVersion = "${localModel.runtimeId}/${localModel.runtimeVersion}",
            )
        } finally {
            // Cleared only if it still holds this run's handle; a newer run may already have
            // registered its own.
            if (activeLocalModelCancellation === cancellation) activeLocalModelCancellation = null
        }
        val verified = completed && VisionModelCandidateVerifier.verify(modelInput, model)
        // A completed result that fails candidate verification is replaced by an Unknown verdict.
        val safeModelResult = if (!completed || verified) {
            model
        } else {
            RecognitionResult(
                RecognitionVerdict.Unknown,
                missing = (model.missing + "端侧视觉结果未通过候选安全校验").distinct(),
                stage = RecognitionStage.VisionModel,
                engineVersion = "${localModel.runtimeId}/${localModel.runtimeVersion}",
            )
        }
        // The stage shows CandidateRejected when a completed result failed verification, otherwise
        // the last stage reached. The message depends on experiment mode and on whether the run
        // completed and passed verification.
        return RecognitionReplayUi(
            onDeviceExperiment = onDeviceExperiment,
            trace = localTrace,
            remoteResults = previous.remoteResults,
            localVisionResult = safeModelResult,
            localVisionStage = if (completed && !verified) LocalVisionRunStage.CandidateRejected else lastStage,
            remoteMessages = previous.remoteMessages +
                if (onDeviceExperiment && completed && verified) {
                    "端侧视觉已生成并通过候选校验。结果仅供实验观察，不能进入正式学习或账本。"
                } else if (onDeviceExperiment) {
                    "端侧视觉未完成；结果未通过候选校验，也不会进入正式学习或账本。"
                } else {
                    "远程层未补全所需字段，已回退到端侧视觉模型；结果仅作为待核对候选，不会自动入账。"
                },
            remoteUsage = previous.remoteUsage,
            input = input,
            recognizedText = previous.recognizedText,
            finalResult = safeModelResult,
        )
    }

    /**
     * Makes any replay in flight stale and resets its state. An on-device experiment also drops
     * its image, so isolated samples are not kept; a standard replay keeps the screenshot for
     * retrying.
     */
    internal fun clearRecognitionReplay() {
        val discardReplayImage = recognitionReplay.value.onDeviceExperiment
        captureReviewFingerprint = null
        recognitionRevision++
        cancelActiveLocalVision()
        recognitionReplayJob?.cancel()
        recognitionReplayJob = null
        recognitionReplay.value = RecognitionReplayUi()
        if (discardReplayImage) {
            captureImage.value = null
            lastReplayImageRef = null
        }
    }

    /** Null when the features cannot be computed, so learning goes on without a similar memory. */
    private fun shadowFeatures(input: RecognitionInput, normalizedImage: ByteArray, region: ReviewedCosmeticRegion?) =
        runCatching { SimilarImageShadow.features(localInput = input, normalizedImage = normalizedImage, region = region) }.getOrNull()

    /**
     * Only signals cancellation; the field is cleared by the run's own finally block.
     */
    private fun cancelActiveLocalVision() {
        activeLocalModelCancellation?.let(LocalModelProvider.runtime::cancel)
    }

    /**
     * Applies what a finished replay teaches: similar-memory shadow review, learned rules and
     * exact/similar negative memories. Skips learning when no stable image fingerprint can be made.
     */
    internal suspend fun recordLearningOutcome(
        replay: RecognitionReplayUi,
    ): RecognitionReplayUi {
        // A replay without an input or a final result teaches nothing and comes back unchanged.
        val input = replay.input ?: return replay
        val result = replay.finalResult ?: return replay
        val now = System.currentTimeMillis()
        // A stable fingerprint is required for every learning step; if the image cannot be
        // normalized, learning is skipped and a note is added.
        val normalizedImage = try {
            exactImageFingerprintPreprocessor.prepare(requireNotNull(input.imageRef))
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            return replay.copy(
                remoteMessages = replay.remoteMessages + "学习已跳过：无法生成稳定图像指纹",
            )
        }
        // The fingerprint is keyed with the device's learning secret; it is stored on the replay
        // so reviewCurrentReplay can attach it to shadow reviews.
        val sampleFingerprint = LearningManagement.exactFingerprint(
            secret = learningSecret,
            input = input,
            modality = ExactMemoryModality.NormalizedImage,
            value = normalizedImage,
        )
        rememberNormalizedSize(normalizedImage)
        // Similar memory is keyed on the final recognized text, not the input's original text.
        val shadowInput = input.copy(text = replay.recognizedText)
        val similarRegion = similarRegion()
        // shadowFeatures returns null on failure, so learning goes on without creating a similar
        // memory.
        val similarFeatures = withContext(Dispatchers.Default) {
            shadowFeatures(shadowInput, normalizedImage, similarRegion)
        }
        // These gates repeat those in reviewSimilarMemory; a change to one should be made to both.
        val structuredGate = result.stage == RecognitionStage.Rules &&
            result.verdict == RecognitionVerdict.Financial
        val localGate = result.verdict == RecognitionVerdict.Financial ||
            result.fields != RecognitionFields() ||
            result.evidence.any { evidence ->
                evidence.field in setOf(
                    "amount",
                    "currency",
                    "direction",
                    "transactionSucceeded",
                    "counterparty",
                )
            }
        val review = SimilarMemoryManagement.review(
            memories = similarLearning.value.memories,
            input = shadowInput,
            features = similarFeatures,
            nowEpochMillis = now,
            structuredFinancial = structuredGate,
            localFieldsAccepted = localGate,
            modelDraftAccepted = result.conflicts.isNotEmpty(),
            policy = similarPolicy(normalizedImage, similarRegion),
        )
        // A similar match counts as a hit on that memory's exact origin.
        review.candidate?.exactOrigin?.id?.let { id ->
            updateSimilarState { state ->
                state.copy(
                    memories = state.memories.map { memory ->
                        if (memory.exactOrigin.id == id) {
                            memory.copy(
                                exactOrigin = memory.exactOrigin.copy(
                                    hitCount = memory.exactOrigin.hitCount + 1,
                                ),
                            )
                        } else {
                            memory
                        }
                    },
                )
            }
        }

        // Positive learning proposes a rule from this sample; it is dropped when an active rule
        // with the same definition exists (revoked ones do not count), otherwise it is put first
        // and the list is normalized.
        if (recognitionLearning.value.learningEnabled) {
            LearningManagement.proposeRule(
                id = UUID.randomUUID().toString(),
                input = input,
                recognizedText = replay.recognizedText,
                result = result,
                nowEpochMillis = now,
                sampleFingerprint = sampleFingerprint,
            )?.let { proposal ->
                updateLearningState { state ->
                    val duplicateActive = state.rules.any {
                        it.definition == proposal.definition &&
                            it.lifecycle != LearnedRuleLifecycle.Revoked
                    }
                    if (duplicateActive) {
                        state
                    } else {
                        state.copy(
                            rules = LearningManagement.normalizeRules(
                                listOf(proposal) + state.rules,
                                now,
                            ),
                        )
                    }
                }
            }
        }
        // A new negative memory is made only for a NonFinancial verdict, with negative memory on
        // and no earlier memory hit recorded on the replay.
        if (
            replay.exactMemoryHit == null &&
            recognitionLearning.value.negativeMemoryEnabled &&
            result.verdict == RecognitionVerdict.NonFinancial
        ) {
            val negative = LearningManagement.rememberExactNonFinancial(
                id = UUID.randomUUID().toString(),
                secret = learningSecret,
                input = input,
                modality = ExactMemoryModality.NormalizedImage,
                value = normalizedImage,
                result = result,
                nowEpochMillis = now,
            )
            if (negative != null) {
                if (similarLearning.value.shadowEnabled && similarFeatures != null) {
                    // A new similar memory replaces any memory with the same protected fingerprint
                    // and cosmetic hash, and goes first.
                    SimilarMemoryManagement.remember(negative, similarFeatures, result, now)?.let { memory ->
                        updateSimilarState { state ->
                            state.copy(
                                memories = listOf(memory) + state.memories.filterNot {
                                    it.features.protectedFingerprint ==
                                        memory.features.protectedFingerprint &&
                                        it.features.cosmeticHash == memory.features.cosmeticHash
                                },
                            )
                        }
                    }
                }
                // An exact memory with the same fingerprint, source, source id and source version
                // is replaced by the new one, and the list is pruned.
                updateLearningState { state ->
                    state.copy(
                        memories = LearningManagement.pruneMemories(
                            listOf(negative) + state.memories.filterNot { item ->
                                item.fingerprint == negative.fingerprint &&
                                    item.source == negative.source &&
                                    item.sourceId == negative.sourceId &&
                                    item.sourceVersion == negative.sourceVersion
                            },
                            now,
                        ),
                    )
                }
            }
        }
        // exactMemoryHit takes the similar review's origin id, so a replay reviewed here does not
        // create a second negative memory for the same sample.
        return replay.copy(
            sampleFingerprint = sampleFingerprint,
            similarShadowReason = review.reason,
            exactMemoryHit = review.candidate?.exactOrigin?.id,
            similarShouldSuppress = review.shouldSuppress,
            similarHammingDistance = review.hammingDistance,
        )
    }

    /**
     * Replays the last image in Standard mode with both memory checks bypassed, for when a memory
     * suppressed a result wrongly. Refused for on-device experiment state or mode.
     */
    internal fun forceReplayBypassingMemory() {
        // On-device experiment results must not bypass the memory flow
        if (recognitionReplay.value.onDeviceExperiment || onDeviceExperimentMode.value) {
            postMessage("仅端侧实验请直接重新选择图片；实验结果不能转入正式学习或绕过记忆流程")
            return
        }
        // Returning postMessage's Unit ends the method when there is no image to replay.
        val imageRef = lastReplayImageRef ?: return postMessage("当前没有可重识别的图片")
        replaySelectedImage(
            imageRef,
            bypassExactMemory = true,
            bypassSimilarMemory = true,
            mode = ReplayExecutionMode.Standard,
        )
    }

    internal fun setPositiveLearningEnabled(enabled: Boolean) {
        updateLearningState { it.copy(learningEnabled = enabled) }
    }

    internal fun setNegativeMemoryEnabled(enabled: Boolean) {
        updateLearningState { it.copy(negativeMemoryEnabled = enabled) }
    }

    /**
     * Records the user's judgment of a rule against the current replay. The final result is passed
     * only when the user says the rule should match, and the rule is stored only if the review
     * changed it.
     */
    internal fun reviewCurrentReplay(ruleId: String, shouldMatch: Boolean) {
        val replay = recognitionReplay.value
        val input = replay.input ?: return
        val rule = recognitionLearning.value.rules.find { it.id == ruleId } ?: return
        val review = LearningManagement.reviewShadow(
            rule = rule,
            input = input,
            localText = replay.recognizedText,
            finalResult = replay.finalResult?.takeIf { shouldMatch },
            matched = shouldMatch,
            samplePrint = replay.sampleFingerprint,
        )
        if (review.rule != rule) {
            updateLearningState { current ->
                current.copy(rules = current.rules.map { if (it.id == ruleId) review.rule else it })
            }
        }
        postMessage(review.reason)
    }

    /**
     * enable may throw when the rule does not yet qualify; its message is shown and the rule stays
     * as it was.
     */
    internal fun enableLearnedRule(ruleId: String) {
        val rule = recognitionLearning.value.rules.find { it.id == ruleId } ?: return
        runCatching { LearningManagement.enable(rule) }
            .onSuccess { enabled ->
                updateLearningState { current ->
                    current.copy(rules = current.rules.map { if (it.id == ruleId) enabled else it })
                }
                postMessage("规则已启用；命中只会生成待核对结果")
            }
            .onFailure { postMessage(it.message ?: "规则尚不能启用") }
    }

    /**
     * Pause and revoke go through LearningManagement, so a rule's lifecycle changes in one place.
     */
    internal fun pauseLearnedRule(ruleId: String) {
        updateLearningState { current ->
            current.copy(rules = current.rules.map { rule ->
                if (rule.id == ruleId) LearningManagement.pause(rule, "用户暂停") else rule
            })
        }
    }

    internal fun revokeLearnedRule(ruleId: String) {
        updateLearningState { current ->
            current.copy(rules = current.rules.map { rule ->
                if (rule.id == ruleId) LearningManagement.revoke(rule) else rule
            })
        }
    }

    internal fun deleteLearnedRule(ruleId: String) {
        updateLearningState { current -> current.copy(rules = current.rules.filter { it.id != ruleId }) }
    }

    /**
     * Clears the replay and then shows a notice state. The experiment flag survives, so the
     * message matches the mode that was stopped.
     */
    internal fun cancelCaptureRecognition() {
        val previous = recognitionReplay.value
        clearRecognitionReplay()
        recognitionReplay.value = RecognitionReplayUi(
            onDeviceExperiment = previous.onDeviceExperiment,
            remoteMessages = if (previous.onDeviceExperiment) {
                listOf("已停止仅端侧实验并清除本次样本。旧任务不会继续调用本地模型；如需正式识别，请重新选择截图。")
            } else {
                listOf("已停止等待，截图保留。可以重试或手动填写；已发送的请求可能仍由服务商计费。")
            },
        )
    }

    /**
     * Clears only when something is running, so a finished replay survives when the app goes to
     * the background.
     */
    fun cancelRecognitionForBackground() {
        if (recognitionReplay.value.running || activeLocalModelCancellation != null) clearRecognitionReplay()
    }

    /**
     * Anchor lists are split on the Chinese enumeration comma, commas and newlines, trimmed,
     * blanks dropped and duplicates removed; for example "a、b,a" becomes [a, b]. Any failure while
     * building the definition is reported instead of saved.
     */
    internal fun editLearnedRule(
        ruleId: String,
        requiredAnchors: String,
        amountAnchor: String,
        directionAnchor: String,
        successAnchor: String,
        forbiddenAnchors: String,
    ) {
        val rule = recognitionLearning.value.rules.find { it.id == ruleId } ?: return
        runCatching {
            rule.definition.copy(
                requiredAnchors = requiredAnchors.split('、', ',', '\n').map(String::trim).filter(String::isNotEmpty).distinct(),
                amountAnchor = amountAnchor.trim(),
                directionAnchor = directionAnchor.trim(),
                successAnchor = successAnchor.trim(),
                forbiddenAnchors = forbiddenAnchors.split('、', ',', '\n').map(String::trim).filter(String::isNotEmpty).distinct(),
            )
        }.onSuccess { definition ->
            updateLearningState { current ->
                current.copy(rules = current.rules.map { existing ->
                    // An edited rule starts over as a candidate with fresh shadow statistics
                    if (existing.id != ruleId) existing else existing.copy(
                        version = existing.version + 1,
                        definition = definition,
                        lifecycle = LearnedRuleLifecycle.Candidate,
                        expiresAt = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000,
                        positiveSampleIds = emptyList(),
                        negativeSampleIds = emptyList(),
                        failedSampleIds = emptyList(),
                        hitCount = 0,
                        pauseReason = "用户编辑后需重新影子验证",
                    )
                })
            }
            postMessage("规则已保存，并重置为候选状态")
        }.onFailure { postMessage("规则内容无效：${it.message.orEmpty()}") }
    }

    internal fun toggleExactMemory(memoryId: String) {
        updateLearningState { current ->
            current.copy(memories = current.memories.map { if (it.id == memoryId) it.copy(enabled = !it.enabled) else it })
        }
    }

    internal fun deleteExactMemory(memoryId: String) {
        updateLearningState { current -> current.copy(memories = current.memories.filterNot { it.id == memoryId }) }
    }

    /**
     * The reason is trimmed and cut to 120 characters; a blank reason is refused before anything
     * changes.
     */
    internal fun editExactMemoryReason(memoryId: String, reason: String) {
        val normalizedReason = reason.trim().take(120)
        if (normalizedReason.isBlank()) {
            postMessage("记忆说明不能为空")
            return
        }
        updateLearningState { state ->
            state.copy(
                memories = state.memories.map { memory ->
                    if (memory.id != memoryId) memory
                    else memory.copy(reason = normalizedReason)
                }
            )
        }
        postMessage("精确记忆已更新")
    }

    /**
     * Clears rules, exact memories and similar memories together.
     */
    internal fun clearLearningMemory() {
        updateLearningState { it.copy(rules = emptyList(), memories = emptyList()) }
        updateSimilarState { it.copy(memories = emptyList()) }
        postMessage("学习规则与非记账记忆已清空")
    }

    internal fun setSimilarShadowEnabled(enabled: Boolean) {
        updateSimilarState { it.copy(shadowEnabled = enabled) }
    }

    internal fun setSimilarLiveSuppressEnabled(enabled: Boolean) {
        // Refused with the provider's reason when live suppression cannot be enabled in this build
        // or state.
        if (!SimilarLiveSuppressProvider.canEnableLiveSuppress) {
            postMessage(SimilarLiveSuppressProvider.unavailableReason)
            return
        }
        SimilarLiveSuppressProvider.setLiveSuppressEnabled(enabled)
        similarLiveSuppress.value = SimilarLiveSuppressProvider.snapshot()
    }

    internal fun setCosmeticLeftInput(value: String) {
        cosmeticLeftInput.value = value
    }

    internal fun setCosmeticTopInput(value: String) {
        cosmeticTopInput.value = value
    }

    internal fun setCosmeticAnchorInput(value: String) {
        cosmeticAnchorInput.value = value
    }

    /**
     * Checks run in order: provider available, an image size known, two integers and an anchor
     * given, a valid region, and a region that fits the image. Each failure posts its own message.
     */
    internal fun saveHandTestCosmeticRegion() {
        if (!SimilarLiveSuppressProvider.available) {
            postMessage(SimilarLiveSuppressProvider.unavailableReason)
            return
        }
        val imageSize = lastNormalizedImageSize.value ?: run {
            postMessage("请先选择一张截图，再确认装饰区域")
            return
        }
        val left = cosmeticLeftInput.value.trim().toIntOrNull()
        val top = cosmeticTopInput.value.trim().toIntOrNull()
        val anchor = cosmeticAnchorInput.value.trim()
        if (left == null || top == null || anchor.isBlank()) {
            postMessage("请填写规范化左上角坐标和页面锚点")
            return
        }
        // The region constructor may throw for bad values; its message is shown and the method
        // returns.
        val region = runCatching { HandTestCosmeticRegion(left, top, anchor) }
            .getOrElse { error ->
                postMessage(error.message ?: "装饰区域无效")
                return
            }
        if (!region.fits(imageSize.first, imageSize.second)) {
            postMessage("9×8 区域超出当前选图 ${imageSize.first}×${imageSize.second}")
            return
        }
        SimilarLiveSuppressProvider.saveRegion(region)
        similarLiveSuppress.value = SimilarLiveSuppressProvider.snapshot()
        postMessage("已在本机保存 1 个手测装饰区域，未写入审核清单")
    }

    /**
     * Saving null removes the stored region.
     */
    internal fun deleteHandTestCosmeticRegion() {
        SimilarLiveSuppressProvider.saveRegion(null)
        similarLiveSuppress.value = SimilarLiveSuppressProvider.snapshot()
        postMessage("已删除本机手测装饰区域")
    }

    internal fun setAllowlistPackageInput(value: String) {
        allowlistPackageInput.value = value
    }

    internal fun addAccessibilityAllowlistPackage() {
        val packageName = allowlistPackageInput.value.trim()
        if (packageName.isEmpty()) {
            postMessage("请填写要许可的包名")
            return
        }
        // Goes through setAccessibilitySourceAllowed, so the added package replaces any earlier
        // consent for the same package.
        setAccessibilitySourceAllowed(packageName, true)
        allowlistPackageInput.value = ""
    }

    internal fun refreshAccessibilityHandTest() {
        accessibilityHandTest.value = AccessibilityExperimentProvider.lastSnapshot()
    }

    /**
     * Similar memories are identified by their exact origin's id, which is why the toggle changes
     * the origin's enabled flag.
     */
    internal fun toggleSimilarMemory(id: String) {
        updateSimilarState { state ->
            state.copy(
                memories = state.memories.map { memory ->
                    if (memory.exactOrigin.id == id) {
                        memory.copy(
                            exactOrigin = memory.exactOrigin.copy(
                                enabled = !memory.exactOrigin.enabled,
                            ),
                        )
                    } else {
                        memory
                    }
                },
            )
        }
    }

    internal fun disableSimilarMemory(id: String) {
        updateSimilarState { state ->
            state.copy(
                memories = state.memories.map { memory ->
                    if (memory.exactOrigin.id == id) {
                        memory.copy(
                            exactOrigin = memory.exactOrigin.copy(enabled = false),
                        )
                    } else {
                        memory
                    }
                },
            )
        }
    }

    internal fun deleteSimilarMemory(id: String) {
        updateSimilarState { state ->
            state.copy(memories = state.memories.filterNot { it.exactOrigin.id == id })
        }
    }

    /**
     * Same rule as the exact-memory reason: trimmed, at most 120 characters, not blank.
     */
    internal fun editSimilarMemoryReason(id: String, reason: String) {
        val normalized = reason.trim().take(120)
        if (normalized.isBlank()) {
            postMessage("记忆说明不能为空")
            return
        }
        updateSimilarState { state ->
            state.copy(
                memories = state.memories.map { memory ->
                    if (memory.exactOrigin.id != id) memory
                    else memory.copy(exactOrigin = memory.exactOrigin.copy(reason = normalized))
                },
            )
        }
        postMessage("相似记忆已更新")
    }

    /**
     * Encodes both learning states into one bundle; the sync below uploads exactly these bytes.
     */
    internal fun exportLearningBundle(): ByteArray {
        return LearningExport.encode(
            recognition = recognitionLearning.value,
            similar = similarLearning.value,
        )
    }

    /**
     * Reads summary and authorization off the main thread, then publishes both together on the
     * caller's dispatcher.
     */
    internal suspend fun refreshLearningCloudStatus() {
        val (summary, authorized) = withContext(Dispatchers.IO) {
            val sync = LearningCloudSync(applicationContext)
            sync.summary() to sync.authorized()
        }
        learningCloudStatus.value = summary
        learningCloudAuthorized.value = authorized
    }

    // The two launchers that start learning cloud authorization, one with a passkey sign-in and
    // one with a pasted assertion.

    internal fun authorizeLearningCloud(context: Context): Job = viewModelScope.launch {
        // Needs developer options and an idle busy flag. The flag is set before the first
        // suspension, and the finally block clears it.
        if (!developerOptionsUnlocked.value || learningCloudBusy.value) return@launch
        learningCloudBusy.value = true
        try {
            // One relay client serves both the options request and the authorization submit.
            val client = LearningRelayClient()
            // The relay's response must contain "options" and "challenge_id"; getValue throws if
            // either is missing, which ends in the generic failure message.
            val options = withContext(Dispatchers.IO) { client.authorizeOptions() }
            // Asks the system credential manager for a passkey assertion using the relay's
            // options; any non-passkey credential counts as failure.
            val credential = CredentialManager.create(context).getCredential(
                context,
                GetCredentialRequest(
                    listOf(GetPublicKeyCredentialOption(requestJson = options.getValue("options").toString())),
                )
            ).credential as? PublicKeyCredential
                ?: error("未获得通行密钥凭据")
            // The body pairs the relay's challenge id with the parsed authentication response.
            val body = buildJsonObject {
                put("challenge_id", options.getValue("challenge_id"))
                put("credential", Json.parseToJsonElement(credential.authenticationResponseJson))
            }.toString().toByteArray()
            withContext(Dispatchers.IO) {
                client.submitAuthorization(body)
                // The request bytes are zeroed after a successful submit; a failed submit skips
                // this.
                body.fill(0)
            }
            postMessage("腾讯云上传已授权；点击一键同步上传学习快照")
            refreshLearningCloudStatus()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Every non-cancellation failure gets the same message, which only asks the user to
            // check passkey support and enrolment.
            postMessage("授权未完成，请确认系统支持通行密钥，且已在原下载站登记通行密钥")
        } finally {
            learningCloudBusy.value = false
        }
    }

    internal fun authorizeLearningCloudAssertion(assertion: String): Job = viewModelScope.launch {
        if (!developerOptionsUnlocked.value || learningCloudBusy.value) return@launch
        learningCloudBusy.value = true
        try {
            // The assertion must be non-blank and at most 16 × 1024 characters; a failed require
            // ends in the catch below.
            require(assertion.isNotBlank() && assertion.length <= 16 * 1024)
            withContext(Dispatchers.IO) { LearningRelayClient().submitAssertion(assertion) }
            refreshLearningCloudStatus()
            postMessage("群晖上传授权已保存")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            postMessage("授权失败，请使用群晖新签发的短期授权断言，而非 API Key 或同步令牌")
        } finally {
            learningCloudBusy.value = false
        }
    }

    /**
     * Exports on the calling thread, uploads on IO, then refreshes the status; on failure the
     * local learning state is unchanged.
     */
    internal fun syncLearningCloud() = viewModelScope.launch {
        if (!developerOptionsUnlocked.value || learningCloudBusy.value) return@launch
        learningCloudBusy.value = true
        try {
            val bytes = exportLearningBundle()
            withContext(Dispatchers.IO) { uploadLearningSnapshot(bytes) }
            refreshLearningCloudStatus()
            postMessage("已安排同步；有未归档快照时优先续传原快照")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            postMessage("未能创建同步任务；请检查网络和授权，本地学习数据未修改")
        } finally {
            learningCloudBusy.value = false
        }
    }

    /**
     * Unlike the other cloud actions, revoking does not need developer options; whether the remote
     * side confirmed picks the message.
     */
    internal fun revokeLearningCloud() = viewModelScope.launch {
        if (learningCloudBusy.value) return@launch
        learningCloudBusy.value = true
        try {
            val remoteConfirmed = withContext(Dispatchers.IO) { revokeLearningCloudRemote() }
            refreshLearningCloudStatus()
            postMessage(
                if (remoteConfirmed) {
                    "已撤销上传授权并停止本机同步"
                } else {
                    "本机已清除授权；云端注销未确认，会话将按网关期限失效"
                },
            )
        } finally {
            learningCloudBusy.value = false
        }
    }

    /** Queues the bundle as an encrypted snapshot; LearningCloudSync uploads it, an unarchived one first. */
    private fun uploadLearningSnapshot(bytes: ByteArray) {
        // A new LearningCloudSync is made per call; it holds no state in this class.
        LearningCloudSync(applicationContext).upload(bytes)
    }

    /** Clears the local upload authorization; true only when the relay confirmed the revocation. */
    private fun revokeLearningCloudRemote(): Boolean = LearningCloudSync(applicationContext).revoke()

    internal fun clearSimilarMemories() {
        updateSimilarState { it.copy(memories = emptyList()) }
        postMessage("相似记忆已清空")
    }

    internal fun setAccessibilityExperimentEnabled(enabled: Boolean) {
        persistAccessibilityState(accessibilityExperiment.value.copy(experimentEnabled = enabled))
    }

    /**
     * Replaces any earlier consent for the package with a new one stamped now, so each package has
     * at most one consent entry.
     */
    internal fun setAccessibilitySourceAllowed(packageName: String, allowed: Boolean) {
        val now = System.currentTimeMillis()
        val next = accessibilityExperiment.value.sourceConsents
            .filterNot { it.packageName == packageName } + AccessibilitySourceConsent(
            packageName,
            allowed,
            now,
        )
        persistAccessibilityState(accessibilityExperiment.value.copy(sourceConsents = next))
    }

    /**
     * The request is stored first. If the local model is unavailable, the flag goes back to false,
     * the stored value is overwritten with "false", and the reason is shown.
     */
    internal fun setLocalModelExperimentEnabled(enabled: Boolean) {
        services.settings.put(LOCAL_MODEL_ENABLED_KEY, enabled.toString())
        localModelExperimentEnabled.value = enabled && LocalModelProvider.available
        if (!LocalModelProvider.available && enabled) {
            postMessage(LocalModelProvider.unavailableReason)
            localModelExperimentEnabled.value = false
            services.settings.put(LOCAL_MODEL_ENABLED_KEY, "false")
        }
    }

    internal fun localModelGateChecks(): List<LocalModelGateCheck> =
        LocalModelProvider.inspect(recognitionExperimentEnabled.value, localModelExperimentEnabled.value)

    internal fun hasLoadedLocalVisionModel(): Boolean = ExternalWeightPackHost.hasLoadedRuntime()

    /**
     * Both the experiment switch and a loaded runtime are needed; replaySelectedImage computes the
     * same condition.
     */
    internal fun localVisionReady(): Boolean =
        localModelExperimentEnabled.value && hasLoadedLocalVisionModel()

    /**
     * An experiment replay is cleared first, so its isolated sample does not show up in standard
     * replay.
     */
    internal fun openStandardRecognitionReplay() {
        if (recognitionReplay.value.onDeviceExperiment) clearRecognitionReplay()
        onDeviceExperimentMode.value = false
        remoteOnlyMode.value = false
        navigate("lab/replay")
    }

    internal fun openRemoteOnlyReplay() {
        if (recognitionReplay.value.onDeviceExperiment) clearRecognitionReplay()
        onDeviceExperimentMode.value = false
        remoteOnlyMode.value = true
        navigate("lab/replay")
        postMessage(
            "已进入仅远端回放。选择截图后只使用远程能力，不做本地回退；授权、预算与网络闸门照常生效，也不写入正式学习统计。",
        )
    }

    /**
     * Turns on the recognition and local model experiments as needed; if the local model could not
     * be enabled, the mode is not entered.
     */
    internal fun openLoadedLocalVisionReplay() {
        if (!hasLoadedLocalVisionModel()) {
            postMessage("请先在模型与权重中选用并成功加载端侧视觉权重")
            return
        }
        if (!recognitionExperimentEnabled.value) setRecognitionExperimentEnabled(true)
        setLocalModelExperimentEnabled(true)
        if (!localModelExperimentEnabled.value) return
        onDeviceExperimentMode.value = true
        remoteOnlyMode.value = false
        navigate("lab/replay")
        postMessage(
            "已进入仅端侧实验回放。选择截图后直接运行本地模型，不读取远程授权、不调用远端，也不会写入正式学习或账本。",
        )
    }

    /**
     * Import reads files, so it runs on IO; the result message and snapshot update switch back to
     * Main.
     */
    internal fun importExternalWeightPack(uri: Uri) {
        if (!ExternalWeightPackHost.supported) return
        viewModelScope.launch(Dispatchers.IO) {
            val message = ExternalWeightPackHost.importFromTree(applicationContext, uri)
            withContext(Dispatchers.Main) { showImportResult(message) }
        }
    }

    internal fun selectExternalWeightPack(id: String, version: String) {
        if (!ExternalWeightPackHost.supported) return
        viewModelScope.launch(Dispatchers.IO) { selectExternalWeightPackInBackground(id, version) }
    }

    private suspend fun showImportResult(message: String) = ImportExternalWeightPackUpdate(this, message)()

    private suspend fun selectExternalWeightPackInBackground(id: String, version: String) {
        val message = ExternalWeightPackHost.select(id, version)
        withContext(Dispatchers.Main) { SelectExternalWeightPackUpdate(this@MainViewModel, message)() }
    }

    /**
     * Unload runs synchronously on the calling thread, unlike import, select and delete.
     */
    internal fun unloadExternalWeightPack() {
        if (!ExternalWeightPackHost.supported) return
        postMessage(ExternalWeightPackHost.unload())
        externalWeightPacks.value = ExternalWeightPackHost.snapshot()
    }

    internal fun deleteExternalWeightPack(id: String, version: String) {
        if (!ExternalWeightPackHost.supported) return
        viewModelScope.launch(Dispatchers.IO) {
            val message = ExternalWeightPackHost.delete(id, version)
            withContext(Dispatchers.Main) { DeleteExternalWeightPackUpdate(this@MainViewModel, message)() }
        }
    }

    /**
     * Saves, publishes, then applies consent, gated on the recognition experiment too, and
     * refreshes the hand-test view so it reflects the new consent.
     */
    private fun persistAccessibilityState(state: AccessibilityExperimentState) {
        accessibilitySettings.save(state)
        accessibilityExperiment.value = state
        AccessibilityExperimentProvider.applyConsent(
            state.experimentEnabled && recognitionExperimentEnabled.value,
            state.sourceConsents
        )
        refreshAccessibilityHandTest()
    }

    /**
     * Normalizes with one timestamp, then saves, then publishes, so persisted and shown state are
     * the same value.
     */
    private fun updateSimilarState(transform: (SimilarMemoryState) -> SimilarMemoryState) {
        val now = System.currentTimeMillis()
        val state = SimilarMemorySettings.normalize(transform(similarLearning.value), now)
        similarSettings.save(state, now)
        similarLearning.value = state
    }

    /**
     * Rules are normalized and memories pruned on every change, so expired entries drop out
     * whenever anything is edited.
     */
    private fun updateLearningState(transform: (RecognitionLearningState) -> RecognitionLearningState) {
        val now = System.currentTimeMillis()
        val transformed = transform(recognitionLearning.value)
        val updated = transformed.copy(
            rules = LearningManagement.normalizeRules(transformed.rules, now),
            memories = LearningManagement.pruneMemories(transformed.memories, now)
        )
        recognitionLearning.value = updated
        learningSettings.save(updated, now)
    }

    /**
     * Accessibility consent depends on this flag, so it is applied again; turning recognition off
     * also clears any replay.
     */
    internal fun setRecognitionExperimentEnabled(enabled: Boolean) {
        services.settings.put(RECOGNITION_ENABLED_KEY, enabled.toString())
        recognitionExperimentEnabled.value = enabled
        persistAccessibilityState(accessibilityExperiment.value)
        if (!enabled) clearRecognitionReplay()
    }

    /**
     * Enabling is refused when the build has no OCR. Disabling clears the replay, since it may
     * have been produced with OCR.
     */
    internal fun setLocalOcrEnabled(enabled: Boolean) {
        if (enabled && !localOcrAvailable) {
            postMessage("普通版未包含本地 OCR，请安装实验版")
            return
        }
        services.settings.put(LOCAL_OCR_ENABLED_KEY, enabled.toString())
        localOcrEnabled.value = enabled
        if (!enabled) clearRecognitionReplay()
    }

    internal fun setRemoteEndpointInput(value: String) {
        remoteEndpointInput.value = value.trim()
        invalidateRemoteProbeAndAuthorization()
    }

    internal fun setRemoteTokenInput(value: String) {
        remoteTokenInput.value = value
        invalidateRemoteProbeAndAuthorization()
    }

    /**
     * Makes any running probe stale and resets the setup. If the config was authorized,
     * authorization is revoked with a new generation and any replay is cleared.
     */
    private fun invalidateRemoteProbeAndAuthorization() {
        remoteProbeRevision += 1L
        remoteProbeJob?.cancel()
        remoteSetup.value = RemoteSetupUi()
        if (remoteConfig.value.authorized) {
            val revoked = remoteConfig.value.copy(
                serverIdentity = "",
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
        // Every change goes through revocation: identity cleared, authorized false, and the
        // generation one higher than the current config's, so an earlier probe cannot authorize
        // the new config.
        val changed = transform(remoteConfig.value)
        val revoked = changed.copy(
            serverIdentity = "",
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

    /**
     * Probes with the typed token, or the saved one when the field is blank. Moving to a different
     * origin with a blank token field is refused, so a saved token is never sent to a new host.
     */
    internal fun probeRemoteCapabilities() {
        val endpoint = remoteEndpointInput.value
        if (remoteTokenInput.value.isBlank() &&
            RemotePolicy.normalizeOrigin(endpoint) != RemotePolicy.normalizeOrigin(remoteConfig.value.endpoint)
        ) {
            remoteSetup.value = RemoteSetupUi(error = "更换服务域名后请重新填写 API Key / 设备令牌")
            return
        }
        val token = remoteTokenInput.value.ifBlank { remoteSettings.token() }
        val generation = remoteConfig.value.authorizationGeneration
        // A model name is sent only for a custom model, and vision is tested only when a model
        // name exists and vision is allowed.
        val model = remoteConfig.value.takeIf { it.customModel }?.modelName
        val responsesApi = remoteConfig.value.responsesApi
        val testVision = model != null && remoteConfig.value.allowVisionModel
        // Only the hash is kept in setup state, for the later comparison in authorizeRemoteServer.
        val tokenHash = hashToken(token)
        remoteProbeRevision += 1L
        val probeRevision = remoteProbeRevision
        remoteProbeJob?.cancel()
        // The positional true is the probing flag; the recorded endpoint, token hash and
        // generation identify what this probe tested.
        remoteSetup.value = RemoteSetupUi(true, endpoint = endpoint, tokenHash = tokenHash, configGeneration = generation)
        remoteProbeJob = viewModelScope.launch {
            // A newer probe or a configuration change supersedes this result.
            ProbeRemoteCapabilitiesUpdate(
                testVision, this@MainViewModel, endpoint, token, model, responsesApi, probeRevision, tokenHash, generation,
            )()
        }
    }

    internal fun cancelRemoteConnectionTest() {
        remoteProbeRevision += 1L
        remoteProbeJob?.cancel()
        remoteSetup.value = RemoteSetupUi()
    }

    /**
     * Authorizes only when the endpoint input, the saved token's hash and the config generation
     * all match what the probe recorded; otherwise the user must probe again.
     */
    internal fun authorizeRemoteServer() {
        val probe: ProbedCapabilities = remoteSetup.value.probed ?: return
        val setup = remoteSetup.value
        val capabilityStages = probe.value.capabilities.toSet()
        val config = remoteConfig.value
        if (setup.endpoint == remoteEndpointInput.value &&
            setup.tokenHash == hashToken(remoteSettings.token()) &&
            setup.configGeneration == config.authorizationGeneration
        ) {
            // && binds tighter than ||, so each enabled kind is paired with its own check. For
            // example, vision allowed and a probe listing only "Text" is refused.
            if (config.allowTextModel && !capabilityStages.contains("Text") ||
                config.allowVisionModel && !capabilityStages.contains("Vision") ||
                config.allowRemoteOcr && !capabilityStages.contains("Ocr")
            ) {
                postMessage("服务器未提供当前选中的全部能力")
                return
            }
            // Stores the probed certificate identity and a new generation, which makes any older
            // probe unusable for authorization.
            val authorized = config.copy(
                serverIdentity = probe.certificateIdentity,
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

    /**
     * Explicit revocation. It also makes the probe stale and clears any replay that was running
     * under the old authorization.
     */
    internal fun revokeRemoteAuthorization() {
        val revoked = remoteConfig.value.copy(
            serverIdentity = "",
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

    /**
     * Megabytes become bytes with 1024 × 1024, so 5 gives 5,242,880. Going through
     * updateRemoteConfig also revokes authorization.
     */
    internal fun setRemoteBudgetPreset(requests: Int, vision: Int, megabytes: Int) {
        updateRemoteConfig {
            it.copy(
                requestsPerDay = requests,
                visionRequestsPerDay = vision,
                bytesPerDay = megabytes * 1024L * 1024L
            )
        }
    }

    /** Hex-encoded SHA-256 of the token, used to detect token changes without keeping the token itself. */
    internal fun hashToken(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** A small generated payment-like picture, used only to test whether the server reads images. */
    internal fun loadTestImage(): ByteArray {
        // A 320×96 white bitmap with black payment-style text, compressed as JPEG at quality 90,
        // used as the vision probe image.
        val bitmap = Bitmap.createBitmap(320, 96, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText("支付成功 ¥12.34", 16f, 60f, Paint().apply { color = Color.BLACK; textSize = 32f })
        }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /**
     * Without the Wi-Fi-only setting, images may always be sent; with it, a missing connectivity
     * service or active network counts as not allowed.
     */
    private fun remoteImageNetworkAllowed(config: RemoteRecognitionConfig): Boolean {
        if (!config.imageWifiOnly) return true
        val manager = applicationContext.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * The listener state is refreshed after saving, since the new settings may change whether a
     * rebind should happen.
     */
    internal fun saveAutoSettings(value: AutoSettings) {
        services.autoSettings.update(value)
        refreshNotificationListenerState()
    }

    internal fun confirmEditorCurrency() { editorCurrencyUnconfirmed = false }

    internal fun entry(id: String): PostedEntry? = services.ledger.peek { entries[id] }

    /**
     * Shows the source of the entry's draft unless that source is "manual"; entries without a
     * draft fall back to the manual-entry label.
     */
    internal fun entrySource(id: String): String = services.ledger.peek {
        val entry = entries[id]
        entry?.draftId?.let { draftId -> drafts[draftId]?.source?.takeIf { source -> source != "manual" } }
            ?: "手工记账"
    }

    /**
     * All entries sharing the fingerprint, newest posting first.
     */
    internal fun entryHistory(id: String): List<PostedEntry> = services.ledger.peek {
        val fingerprint = entries[id]?.fingerprint
        entries.values.filter { it.fingerprint == fingerprint }
            .sortedByDescending { it.postedAtMillis }
    }

    /**
     * Opens the editor on a posted entry, or on a pending draft when pending is true. Direction
     * counts as confirmed and currency needs no check; getValue throws for an unknown draft id.
     */
    internal fun beginEdit(id: String, pending: Boolean = false) {
        editorIsCapture = false
        editorDirectionConfirmed = true
        editorCurrencyUnconfirmed = false
        editorEntryId = id.takeUnless { pending }
        editorDraftId = id.takeIf { pending }
        editorInput.value = services.ledger.peek { book ->
            if (pending) book.drafts.getValue(id).input
            else book.inputForEntry(id)
        }
    }

    internal fun changeEdit(transform: (DraftInput) -> DraftInput) {
        editorInput.value?.let { editorInput.value = transform(it) }
    }

    /**
     * Resets every editor target, so a later save cannot reach the previous entry or draft.
     */
    internal fun closeEditor() {
        editorInput.value = null
        editorEntryId = null
        editorDraftId = null
        editorIsCapture = false
        editorCurrencyUnconfirmed = false
    }

    /**
     * For each asset or liability account touched by the old or new postings, shows the current
     * balance and the balance after the edit, using new minus old delta. For example, an expense
     * changed from 30 to 50 on an account at 1000 shows 1000 → 980.
     */
    internal fun editPreview(): String {
        val input = editorInput.value ?: return ""
        return runCatching {
            services.ledger.peek { book ->
                val current = editorEntryId?.let { book.entries[it] }?.postings.orEmpty()
                val changed = book.preview(input).postings
                (current.map { it.account } + changed.map { it.account }).distinctBy { it.id }
                    .filter { it.kind in setOf("asset", "liability") }
                    .joinToString("\n") { account ->
                        val newDelta = changed.filter { it.account.id == account.id }
                            .fold(BigDecimal.ZERO) { total, posting -> total + posting.amount }
                        val oldDelta = current.filter { it.account.id == account.id }
                            .fold(BigDecimal.ZERO) { total, posting -> total + posting.amount }
                        "${account.name}：¥ ${LedgerUi.money(book.nativeBalance(account.id))} → ¥ ${LedgerUi.money(book.nativeBalance(account.id) + (newDelta - oldDelta))}"
                    }
            }
        }.getOrElse { it.message ?: "请检查填写内容" }
    }

    /**
     * Validates in order: an open editor, a confirmed direction, CNY confirmed for screenshots, a
     * category for income, expense and refund, a source account, and for transfers a different
     * destination.
     */
    internal fun saveEdit(confirm: Boolean = false) {
        val input = editorInput.value ?: return
        val entryId = editorEntryId
        val draftId = editorDraftId
        val wasCapture = editorIsCapture
        if (!editorDirectionConfirmed) {
            postMessage("请先明确选择收入、支出、转账或退款")
            return
        }
        if (wasCapture && editorCurrencyUnconfirmed) {
            postMessage("请先确认本笔按人民币记账")
            return
        }
        if (input.transactionType in setOf("income", "expense", "refund") && input.category.isNullOrBlank()) {
            postMessage("请选择分类")
            return
        }
        if (input.sourceAccountId.isNullOrBlank()) {
            postMessage("请选择实际收付款账户，转账需选择不同的转入账户")
            return
        }
        if (input.transactionType == "transfer" && (input.destinationAccountId.isNullOrBlank() || input.destinationAccountId == input.sourceAccountId)) {
            postMessage("请选择实际收付款账户，转账需选择不同的转入账户")
            return
        }
        // The generic success message is shown only for new items; corrections post their own
        // message with an undo.
        runTask("修改已保存", editorEntryId == null) {
            services.ledger.withBook { book ->
                if (entryId != null) {
                    // The input before correction is captured first, so undo can correct the
                    // correction back to it.
                    val before = book.inputForEntry(entryId)
                    val event = book.correctEntry(entryId, input)
                    // Opens the detail of the correcting event, which is the record that now
                    // stands.
                    navigate("detail/${event.id}")
                    feedback.postMessage("修改已保存") {
                        // Undo puts the entry back to the input it had before the correction.
                        runTask("已撤销修改") {
                            services.ledger.withBook { it.correctEntry(event.id, before) }
                        }
                    }
                } else if (draftId != null) {
                    // Updates the pending draft and, when confirming, posts it and offers undo on
                    // the live entry it created.
                    book.updateDraft(draftId, input)
                    if (confirm) {
                        book.confirmDraft(draftId)
                        val confirmedEntry = book.entries.values.first { it.draftId == draftId && it.revokedByEventSeq == null }
                        feedback.postMessage("已入账") { revokeLocalEntry(confirmedEntry.id) }
                    }
                } else if (wasCapture) {
                    // A screenshot may only be recorded once: no live draft and no active entry may share its fingerprint.
                    require(
                        book.drafts.values.none { it.input.fingerprint == input.fingerprint && it.status != "rejected" } &&
                            book.activeEntries().none { it.fingerprint == input.fingerprint }
                    ) { "这张截图已有记录，请到待核对或流水查看" }
                    // Preview validates the input before the draft is stored, so invalid postings
                    // fail here without leaving a draft behind.
                    book.preview(input)
                    book.createDraft(input, "截图识别")
                    if (confirm) {
                        book.confirmDraft(input.id)
                        val confirmedEntry = book.entries.values.first { it.draftId == input.id && it.revokedByEventSeq == null }
                        feedback.postMessage("已入账") { revokeLocalEntry(confirmedEntry.id) }
                    } else {
                        feedback.postMessage("已保存到待核对")
                    }
                }
            }
            // Template rule feedback runs in its own book write after the save, so it sees the
            // posted result.
            services.ledger.withBook { book -> services.templates.applyRuleFeedback(book) }
            closeEditor()
        }
    }

    /**
     * Rebuilds the ledger view with backup status and budget. If the composer is open without an
     * account, it is given the default account.
     */
    fun refreshLedger() {
        ledgerUi.value = services.ledger.peek {
            LedgerUi.from(this, services.backup.status(this), budget = currentBudget())
        }
        val currentSession = composer.session.value
        if (currentSession.isOpen && currentSession.accountId.isBlank() && ledgerUi.value.defaultAccountId.isNotBlank()) {
            composer.updateAccountId(ledgerUi.value.defaultAccountId)
        }
    }

    /**
     * Parses free text into a quick draft and copies its fields into the composer. A parse failure
     * shows its message; a non-CNY result is refused without filling anything.
     */
    fun parseQuick(text: String, type: String = "expense") {
        runCatching {
            QuickEntryParser.parse(text, type)
        }.onSuccess { draft ->
            // Only CNY amounts can be booked; anything else must be converted first.
            if (draft.currency == "CNY") {
                quickDraft.value = draft
                composer.updateAmount(draft.amount)
                draft.category?.let(composer::updateCategory)
                // Transfer turns on transfer mode and leaves the income flag alone; every other
                // type sets income on or off.
                when (draft.transaction_type) {
                    "income" -> composer.updateIncome(true)
                    "transfer" -> composer.updateTransfer(true)
                    else -> composer.updateIncome(false)
                }
                // Picks the account whose name matches the channel derived from the text; with no
                // match the composer account is left as it was.
                val channel = LedgerIntake.channelAccountName("quick", draft.description, draft.counterparty)
                val target = ledgerUi.value.accounts.firstOrNull { it.name == channel }
                target?.id?.let(composer::updateAccountId)
                postMessage("\u5df2\u586b\u5165\u91d1\u989d\uff0c\u786e\u8ba4\u540e\u76f4\u63a5\u5165\u8d26")
            } else {
                postMessage("\u5f53\u524d\u7248\u672c\u53ea\u8bb0\u4eba\u6c11\u5e01\uff0c\u8bf7\u5148\u6362\u7b97\u540e\u518d\u5165\u8d26")
            }
        }.onFailure { error ->
            postMessage(error.message ?: "\u65e0\u6cd5\u8bc6\u522b\u8bb0\u8d26\u5185\u5bb9")
        }
    }

    /**
     * Any action, including null or unknown ones, marks the launch action handled; only the three
     * quick actions open the composer.
     */
    fun initializeComposer(action: String?) {
        if (initialActionHandled) return
        initialActionHandled = true
        when (action) {
            "com.melvovan.privatefinance.QUICK_INCOME" -> composer.start(isIncome = true)
            "com.melvovan.privatefinance.QUICK_EXPENSE" -> composer.start()
            "com.melvovan.privatefinance.QUICK_VOICE" -> composer.start(shouldStartVoice = true)
        }
    }

    /**
     * Opening the composer counts as activity for the unlock session.
     */
    fun openComposer() { unlockSession.noteActivity(); composer.reopen() }
    fun closeComposer() { composer.close() }
    /**
     * Clears the parsed draft too, so a later save cannot pick up stale fallback values.
     */
    internal fun discardComposer() {
        composer.clear()
        quickDraft.value = null
    }

    fun updateComposerText(text: String) {
        composer.updateText(text)
    }

    fun updateComposerIncome(income: Boolean) {
        composer.updateIncome(income)
    }

    fun updateComposerTransfer(transfer: Boolean) {
        composer.updateTransfer(transfer)
    }

    /**
     * For example, "¥12.50" becomes "12.50"; queueQuick rejects the amount later if it does not
     * parse.
     */
    fun updateComposerAmount(amount: String) {
        // Keep only digits and the decimal point.
        composer.updateAmount(amount.filter { it.isDigit() || it == '.' })
    }

    fun updateComposerCategory(category: String) {
        composer.updateCategory(category)
    }

    fun updateComposerAccount(accountId: String) {
        composer.updateAccountId(accountId)
    }

    fun updateComposerDestination(accountId: String) {
        composer.updateDestinationAccountId(accountId)
    }

    fun updateComposerDayOffset(offset: Int) {
        composer.updateDayOffset(offset)
    }

    fun claimComposerAutoVoice(): Boolean = composer.claimAutoVoice()

    fun postMessage(text: String) {
        feedback.postMessage(text)
    }

    fun noteUnlockActivity() {
        unlockSession.noteActivity()
    }

    /**
     * claimRebind decides whether a rebind request is due, so repeated refreshes do not keep
     * asking the system to rebind.
     */
    fun refreshNotificationListenerState() {
        val granted = isNotificationListenerAccessGranted(applicationContext)
        notificationAccessGranted.value = granted
        if (services.notificationHealth.claimRebind(granted)) {
            requestPaymentNotificationListenerRebind(applicationContext)
        }
    }

    /**
     * The second argument forces the claim; the message depends on whether a rebind was actually
     * requested.
     */
    fun reconnectNotificationListener() {
        val granted = isNotificationListenerAccessGranted(applicationContext)
        notificationAccessGranted.value = granted
        if (!granted) {
            postMessage("\u8bf7\u5148\u5f00\u542f\u901a\u77e5\u4f7f\u7528\u6743")
            return
        }
        // Forced rebind request when the user asks to reconnect.
        if (services.notificationHealth.claimRebind(granted, true)) {
            requestPaymentNotificationListenerRebind(applicationContext)
            postMessage("\u6b63\u5728\u91cd\u65b0\u8fde\u63a5\u901a\u77e5\u670d\u52a1")
        } else {
            postMessage("\u901a\u77e5\u670d\u52a1\u5df2\u7ecf\u8fde\u63a5")
        }
    }

    internal fun claimMessage(expectedId: Long) = feedback.claimMessage(expectedId)

    /**
     * The amount comes from the composer, or from the parsed draft when the composer's is blank,
     * and must be positive. A transfer needs a destination that differs from its source, which
     * defaults to the default account.
     */
    fun queueQuick() {
        if (_queueInFlight.value) return
        val currentSession = composer.session.value
        val draft = quickDraft.value
        val amountText = currentSession.amount.ifBlank { draft?.amount.orEmpty() }
        val parsedAmount = amountText.toBigDecimalOrNull()
        if (parsedAmount == null || parsedAmount.signum() != 1) {
            postMessage("\u8bf7\u5148\u586b\u5199\u91d1\u989d")
            return
        }
        val source = if (currentSession.transfer) {
            currentSession.accountId.ifBlank { ledgerUi.value.defaultAccountId }
        } else null
        val target = if (currentSession.transfer) {
            currentSession.destinationAccountId
        } else null
        if (currentSession.transfer && (target.isNullOrBlank() || target == source)) {
            postMessage("\u8bf7\u9009\u62e9\u4e0d\u540c\u7684\u8f6c\u5165\u8d26\u6237"); return
        }
        // Set only after every check passes; runTask's onFinished clears it even when the task is
        // refused or fails.
        _queueInFlight.value = true
        runTask("\u5df2\u5165\u8d26", false, { _queueInFlight.value = false }) {
            queueQuickSave(currentSession, amountText, draft, this)
        }
    }

    fun updateQuick(transform: (QuickDraft) -> QuickDraft) {
        quickDraft.value?.let { quickDraft.value = transform(it) }
    }

    /**
     * Confirms the draft and offers undo on its first live entry, which is looked up after
     * confirmation.
     */
    fun confirmLocalDraft(id: String) = runTask("\u5df2\u5165\u8d26", false) {
        services.ledger.withBook {
            confirmDraft(id)
            // The live entry posted from this draft; offered as undo target.
            val entryId = entries.values.first { it.draftId == id && it.revokedByEventSeq == null }.id
            feedback.postMessage("\u5df2\u5165\u8d26") { revokeLocalEntry(entryId) }
        }
    }

    /**
     * Undo restores the rejected draft to the pending list.
     */
    fun rejectLocalDraft(id: String) = runTask("\u5df2\u5ffd\u7565\u8be5\u8349\u7a3f", false) {
        services.ledger.withBook { rejectDraft(id) }
        feedback.postMessage("\u5df2\u5ffd\u7565") {
            runTask("\u5df2\u6062\u590d\u5f85\u6838\u5bf9") {
                services.ledger.withBook { restoreDraft(id) }
            }
        }
    }

    /**
     * Template feedback is applied in the same book write as the revocation, and undo restores the
     * entry.
     */
    fun revokeLocalEntry(id: String) = runTask("\u5df2\u64a4\u9500\uff0c\u4f59\u989d\u5df2\u6062\u590d", false) {
        services.ledger.withBook {
            revokeEntry(id)
            services.templates.applyRuleFeedback(this)
        }
        feedback.postMessage("\u5df2\u64a4\u9500") {
            runTask("\u5df2\u6062\u590d\u8bb0\u5f55") {
                services.ledger.withBook { restoreEntry(id) }
            }
        }
    }

    fun getWebdavUrl(): String =
        services.settings.get("webdav_url").orEmpty()

    fun getWebdavUser(): String =
        services.settings.get("webdav_user").orEmpty()

    /**
     * Credentials go to the backup service; the ledger view is refreshed because it shows backup
     * status.
     */
    fun saveWebDav(url: String, user: String, password: String) =
        runTask("WebDAV \u51ed\u636e\u5df2\u4fdd\u5b58") {
            services.backup.saveWebDav(url, user, password)
            refreshLedger()
        }

    /**
     * A blank input removes the stored budget. Otherwise the text must parse to positive cents or
     * the task fails, and the shown text is read back from storage in normalized form.
     */
    fun saveBudget(raw: String) = runTask("\u6708\u5ea6\u8ba1\u5212\u5df2\u4fdd\u5b58") {
        val amount = raw.trim()
        if (amount.isBlank()) {
            services.settings.remove(AppSettings.KEY_MONTHLY_BUDGET_CENTS)
            budgetText.value = ""
            refreshLedger()
            return@runTask
        }
        val budget = requireNotNull(parseCurrencyCents(amount))
        require(budget > 0)
        services.settings.put(AppSettings.KEY_MONTHLY_BUDGET_CENTS, budget.toString())
        budgetText.value = currentBudget()?.toPlainString().orEmpty()
        refreshLedger()
    }

    fun saveAtmosphere(preset: AtmospherePreset) { services.settings.put("atmosphere_preset", preset.id); atmospherePreset.value = preset }

    /**
     * The CSV is built under a read of the book and encoded as UTF-8.
     */
    fun exportCsv(): ByteArray =
        services.ledger.peek { LedgerExport.csv(this).toByteArray(Charsets.UTF_8) }

    /** 演示账本（覆盖记、收、消息采集入账)。 */
    fun seedDemoIfEmpty() {
        // Seeds only when there are no active entries and no pending drafts, so real data is never
        // mixed with demo data.
        if (!services.ledger.peek { activeEntries().isNotEmpty() || pendingDrafts().isNotEmpty() }) {
            // The budget is stored in cents, like saveBudget does.
            services.settings.put(AppSettings.KEY_MONTHLY_BUDGET_CENTS, "310000")
            services.ledger.withBook {
                // Default accounts must exist first; the first lookups below throw if the named
                // accounts are missing.
                ensureDefaultAccounts()
                val now = Instant.now()
                val wechat = defaultSourceAccountId("expense", "CNY", "\u5fae\u4fe1")
                val card = accounts.values.first { it.name == "\u4fe1\u7528\u5361" }.id
                val bank = accounts.values.first { it.name == "\u94f6\u884c\u5361" }.id
                // 手记：支出（微信）。
                LedgerIntake.postManual(
                    this, QuickDraft(now.minus(3, ChronoUnit.HOURS).toString(), "expense", "32.00", "CNY", "\u5348\u996d", "\u9910\u996e"), wechat,
                )
                LedgerIntake.postManual(
                    this, QuickDraft(now.minus(2, ChronoUnit.HOURS).toString(), "expense", "38.50", "CNY", "\u745e\u5e78\u5496\u5561", "\u9910\u996e"), card,
                )
                // 手记：收入（银行卡，工资）。
                fun demoIncome(daysAgo: Long, amount: String) {
                    LedgerIntake.postManual(this, QuickDraft(now.minus(daysAgo, ChronoUnit.DAYS).toString(), "income", amount, "CNY", "\u5de5\u8d44", "\u5de5\u8d44"), bank)
                }
                // 手记：支出，可指定付款账户（默认微信）。
                fun demoExpense(daysAgo: Long, amount: String, merchant: String, category: String, source: String = wechat) {
                    LedgerIntake.postManual(this, QuickDraft(now.minus(daysAgo, ChronoUnit.DAYS).toString(), "expense", amount, "CNY", merchant, category), source)
                }
                // Income and expenses are dated whole days back from now, spread over several
                // months of salary and rent.
                demoIncome(1, "8000.00")
                demoExpense(1, "46.00", "地铁与打车", "交通")
                demoExpense(1, "128.00", "生活用品", "日用")
                demoExpense(2, "76.80", "朋友聚餐", "餐饮", card)
                demoExpense(0, "52.00", "电影", "\u5a31\u4e50")
                demoExpense(1, "219.00", "秋季外套", "购物", card)
                demoExpense(2, "24.00", "早餐", "餐饮")
                demoExpense(12, "380.00", "体检", "医疗", card)
                demoExpense(18, "680.00", "短途旅行", "\u5a31\u4e50", card)
                demoIncome(35, "7800.00"); demoExpense(36, "2650.00", "房租", "\u4f4f\u623f", bank)
                demoExpense(43, "420.00", "日常购物", "购物", card)
                demoIncome(65, "8000.00"); demoExpense(66, "2650.00", "房租", "\u4f4f\u623f", bank)
                demoExpense(74, "560.00", "周末出行", "交通", card)
                demoIncome(95, "7600.00"); demoExpense(96, "2650.00", "房租", "\u4f4f\u623f", bank)
                demoExpense(108, "790.00", "数码配件", "购物", card)
                demoIncome(125, "7800.00"); demoExpense(126, "2650.00", "房租", "\u4f4f\u623f", bank)
                demoExpense(138, "320.00", "看牙", "医疗", card)
                demoIncome(155, "7600.00"); demoExpense(156, "2650.00", "房租", "\u4f4f\u623f", bank)
                demoExpense(167, "460.00", "演出门票", "\u5a31\u4e50", card)
                // 消息采集：一条外卖入待确认。
                LedgerIntake.ingest(this, QuickDraft(now.minus(20, ChronoUnit.MINUTES).toString(), "expense", "28.00", "CNY", "\u5916\u5356", "\u9910\u996e"), "notification", wechat)
            }
        }
        // Runs even when nothing was seeded, so the budget text and the ledger view are current
        // either way.
        budgetText.value = currentBudget()?.toPlainString().orEmpty()
        refreshLedger()
    }

    /**
     * Sync and snapshot upload run on IO, in order; the ledger view is refreshed afterwards.
     */
    fun syncNow() {
        runTask("\u5df2\u540c\u6b65\u5230\u7fa4\u6656") {
            withContext(Dispatchers.IO) {
                services.sync.sync()
                services.backup.uploadSnapshot()
            }
            refreshLedger()
        }
    }

    /**
     * A null restore result means no backup exists; the message is posted and the log rebuild is
     * skipped.
     */
    fun restoreNow() {
        runTask("\u5df2\u4ece\u7fa4\u6656\u6062\u590d\u8d26\u672c") {
            withContext(Dispatchers.IO) {
                val result = services.backup.restoreLatest()
                if (result == null) {
                    postMessage("群晖桶内暂无备份")
                    return@withContext
                }
                // After a restore, the book is rebuilt from the restored event log.
                services.ledger.withBook { rebuildFromLog() }
                refreshLedger()
            }
        }
    }

    private fun currentBudget(): BigDecimal? = AppSettings.monthlyBudget(services.settings)

    /**
     * Refuses while another task is loading or the session is locked, but still calls onFinished,
     * so callers' in-flight flags are cleared. Otherwise it records activity and runs the block
     * through feedback, calling onFinished when the block ends.
     */
    private fun runTask(
        success: String,
        announce: Boolean = true,
        onFinished: () -> Unit = {},
        block: suspend () -> Unit,
    ) {
        if (loading.value) {
            onFinished()
            return
        }
        if (unlockSession.locked.value) {
            postMessage("\u8bf7\u5148\u89e3\u9501\u518d\u4fdd\u5b58")
            onFinished()
            return
        }
        unlockSession.noteActivity()
        viewModelScope.launch {
            try {
                feedback.runTask(success, announce = announce, block = block)
            } finally {
                onFinished()
            }
        }
    }

    internal fun saveSurfaceStyle(style: SurfaceStyle) {
        services.settings.put(KEY_SURFACE_STYLE, style.id)
        surfaceStyle.value = style
    }

}

/**
 * Books the composer's entry, its own fields over the parsed draft's, with an undo; then the
 * composer and the parsed draft are cleared. dayOffset moves the date from today (-1 is yesterday).
 */
private fun queueQuickSave(session: ComposerSession, amountText: String, draft: QuickDraft?, viewModel: MainViewModel) {
    // dayOffset adds whole days to now, so -1 is the same time yesterday. Category falls back to
    // the parsed draft's and is dropped for transfers or when blank. The memo prefers the draft's
    // description over the composer text, and the destination is kept only for transfers.
    val input = DraftInput(
        occurredAt = Instant.now().plus(session.dayOffset.toLong(), ChronoUnit.DAYS).toEpochMilli(),
        transactionType = when {
            session.transfer -> "transfer"
            session.income -> "income"
            else -> "expense"
        },
        amount = BigDecimal(amountText),
        category = session.category.ifBlank { draft?.category.orEmpty() }.takeUnless { it.isBlank() || session.transfer },
        counterparty = draft?.counterparty,
        memo = draft?.description ?: session.text.trim(),
        sourceAccountId = session.accountId.ifBlank { viewModel.ledgerUi.value.defaultAccountId },
        destinationAccountId = session.destinationAccountId.takeIf { session.transfer },
    )
    // Posts directly instead of creating a draft; the returned entry's id is the target of undo.
    val entry = viewModel.services.ledger.withBook { post(input) }
    // The composer is discarded only after a successful post; a failed post leaves it filled for
    // another try.
    viewModel.discardComposer()
    viewModel.feedback.postMessage("已入账") { viewModel.revokeLocalEntry(entry.id) }
}
