package com.melvovan.privatefinance

import android.app.Application
import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.ledger.LedgerUiState
import com.melvovan.privatefinance.notify.AutoSettings
import com.melvovan.privatefinance.notify.NotificationListenerHealthSnapshot
import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentSettings
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentState
import com.melvovan.privatefinance.recognition.android.AccessibilityHandTestSnapshot
import com.melvovan.privatefinance.recognition.android.ExactImageFingerprintPreprocessor
import com.melvovan.privatefinance.recognition.android.ExperimentalSimilarSuppressState
import com.melvovan.privatefinance.recognition.android.ExternalWeightPackSnapshot
import com.melvovan.privatefinance.recognition.android.RecognitionLearningSettings
import com.melvovan.privatefinance.recognition.android.RecognitionLearningState
import com.melvovan.privatefinance.recognition.android.RemoteCapabilitiesClient
import com.melvovan.privatefinance.recognition.android.RemoteImagePreprocessor
import com.melvovan.privatefinance.recognition.android.RemoteModelProfile
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionClient
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionConfig
import com.melvovan.privatefinance.recognition.android.SimilarMemorySettings
import com.melvovan.privatefinance.recognition.android.SimilarMemoryState
import com.melvovan.privatefinance.recognition.core.LocalModelCancellation
import com.melvovan.privatefinance.recognition.core.TemplateProposal
import com.melvovan.privatefinance.ui.AtmospherePreset
import com.melvovan.privatefinance.ui.SurfaceStyle
import kotlinx.coroutines.Job

@Suppress("TooManyFunctions")
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application context is used because this view model can outlive any single activity, so
     * holding an activity context here would keep a finished screen alive.
     */
    internal val applicationContext: Context = application.applicationContext
    internal val services = application.appServices
    internal val feedback = UiFeedbackState()
    internal val composer = ComposerSessionState()
    private val unlockSession = UnlockSessionState()
    /**
     * The writable flag stays private and is exposed below as read-only State, so only this class
     * changes it.
     */
    private val _queueInFlight = mutableStateOf(false)
    /**
     * This is a plain map rather than Compose state, so changing it never triggers recomposition.
     */
    private val draftCategoryTaskRevisions = mutableMapOf<String, Long>()

    /**
     * These are read-only State views over the feedback and composer holders; writes go through
     * those holders.
     */
    val messages: State<List<UiMessage>> = feedback.messages
    val loading: State<Boolean> = feedback.loading
    val composerSession: State<ComposerSession> = composer.session
    val queueInFlight: State<Boolean> = _queueInFlight

    /**
     * A private setter stops callers from swapping this MutableState object, but its value stays
     * writable from outside because the exposed type is MutableState.
     */
    var quickDraft = mutableStateOf(QuickDraft())
        private set
    var ledgerUi = mutableStateOf(LedgerUiState())
        private set
    var budgetText = mutableStateOf("0")
        private set

    /** 氛围预设。 */
    var atmospherePreset = mutableStateOf(AtmospherePreset.NAVY)
        private set

    /** 表面质感。 */
    var surfaceStyle = mutableStateOf(SurfaceStyle.DEFAULT)
        private set
    val notificationHealth: State<NotificationListenerHealthSnapshot> = services.notificationAccessHealth
    val autoSettings = mutableStateOf(AutoSettings())
    val navigationRequest = mutableStateOf<String?>(null)
    val developerOptionsUnlocked = mutableStateOf(false)

    // ----- 记账识别（实验版）-----
    val recognitionReplay = mutableStateOf(RecognitionReplayUi())
    val recognitionExperimentEnabled = mutableStateOf(false)
    val localOcrEnabled = mutableStateOf(false)
    /**
     * This is read once at construction and stays fixed for the life of this view model.
     */
    private val localOcrAvailable: Boolean = services.localOcrAvailable

    // 识别协调器，首次使用时才创建
    private val recognitionCoordinator by lazy { services.createRecognitionCoordinator() }

    val onDeviceExperimentMode = mutableStateOf(false)
    val remoteOnlyMode = mutableStateOf(false)
    internal val remoteCapabilitiesClient = RemoteCapabilitiesClient()
    private val remoteRecognitionClient = RemoteRecognitionClient()
    private val remoteImagePreprocessor = RemoteImagePreprocessor(application.cacheDir)
    private val exactImageFingerprintPreprocessor = ExactImageFingerprintPreprocessor(application.cacheDir)

    // ----- 学习指纹（实验区"学习指纹"管理）-----
    private val learningSettings = RecognitionLearningSettings(application)
    val recognitionLearning = mutableStateOf(RecognitionLearningState())

    private val similarSettings = SimilarMemorySettings(application)
    val similarLearning = mutableStateOf(SimilarMemoryState())

    val similarLiveSuppress = mutableStateOf(ExperimentalSimilarSuppressState())

    val lastNormalizedImageSize = mutableStateOf<Pair<Int, Int>?>(null)

    val cosmeticLeftInput = mutableStateOf("0.0")
    val cosmeticTopInput = mutableStateOf("0.0")
    val cosmeticAnchorInput = mutableStateOf("")

    val allowlistPackageInput = mutableStateOf("")

    private val accessibilitySettings = AccessibilityExperimentSettings(application)
    val accessibilityExperiment = mutableStateOf(AccessibilityExperimentState())

    val accessibilityHandTest = mutableStateOf(AccessibilityHandTestSnapshot())

    val externalWeightPacks = mutableStateOf(ExternalWeightPackSnapshot())

    /** 端侧模型实验开关。 */
    val localModelExperimentEnabled = mutableStateOf(false)

    // 学习数据使用的本机密钥，首次使用时才加载
    private val learningSecret by lazy { learningSettings.loadOrCreateSecret() }

    val learningCloudStatus = mutableStateOf("")

    val learningCloudBusy = mutableStateOf(false)

    val learningCloudAuthorized = mutableStateOf(false)

    val remoteConfig = mutableStateOf(RemoteRecognitionConfig.DISABLED.sanitized())
    val remoteEndpointInput = mutableStateOf("")

    val remoteTokenInput = mutableStateOf("")
    val remoteTokenSaved = mutableStateOf(false)
    val remoteSetup = mutableStateOf(RemoteSetupUi())
    private var recognitionReplayJob: Job? = null
    private var activeLocalModelCancellation: LocalModelCancellation? = null
    private var remoteProbeJob: Job? = null
    /**
     * These counters are plain fields rather than Compose state, so bumping them does not
     * recompose anything.
     */
    internal var remoteProbeRevision = 0L
    internal var recognitionRevision = 0L
    /**
     * A null here means there is no current value.
     */
    private var captureReviewFingerprint: String? = null
    private var editorDraftId: String? = null
    private var editorEntryId: String? = null
    private var editorIsCapture = false
    private var initialActionHandled = false
    private var lastReplayImageRef: String? = null

    // 版本号点击计数
    private var versionTapCount = 0

    val captureImage = mutableStateOf<String?>(null)

    val incomingSharedImage = mutableStateOf<String?>(null)
    val templateProposals = mutableStateOf(listOf<TemplateProposal>())

    val remoteProfiles = mutableStateOf(listOf<RemoteModelProfile>())
    val remoteActiveId = mutableStateOf("")

    var editorInput = mutableStateOf(DraftInput())
        private set
    /**
     * This is delegated to Compose state, so reads recompose and, unlike the MutableState holders
     * above, only this class can assign it.
     */
    var editorDirectionConfirmed by mutableStateOf(false)
        private set
    var editorCurrencyUnconfirmed by mutableStateOf(false)
        private set
    var notificationAccessGranted = mutableStateOf(false)
        private set

    /**
     * Kotlin runs this block only after every property initializer above, so the states declared
     * earlier hold their defaults until these lines overwrite them.
     */
    init {
        WalletPreferences.seedDefaultSwitchesIfFresh(application)
        // The DISABLED value set at declaration is shown only until this stored config replaces
        // it; both pass through sanitized() so the UI never sees an unsanitized config.
        remoteConfig.value = services.remoteRecognitionBindingReader.loadConfig().sanitized()
        remoteProfiles.value = services.remoteModelTrustStore.load()
        // A missing active model id becomes an empty string, the same value the state starts with,
        // so empty always means no active model.
        remoteActiveId.value = services.remoteRecognitionBindingReader.loadActiveModelId().orEmpty()
    }

    companion object {
        const val BUDGET_KEY = "budget_variable_month_cny"
        const val DEVELOPER_OPTIONS_KEY = "developer_options_enabled"
        private const val DEVELOPER_TAPS = 7
        private const val LOCAL_MODEL_ENABLED_KEY = "recognition_local_model_enabled"
        private const val LOCAL_OCR_ENABLED_KEY = "recognition_local_ocr_enabled"
        private const val RECOGNITION_ENABLED_KEY = "recognition_experiment_enabled"
    }
}
