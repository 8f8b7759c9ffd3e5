package com.melvovan.privatefinance

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.melvovan.privatefinance.ledger.LedgerUiState
import com.melvovan.privatefinance.notify.AutoSettings
import com.melvovan.privatefinance.notify.NotificationListenerHealthSnapshot
import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.recognition.android.ExperimentalSimilarSuppressState
import com.melvovan.privatefinance.recognition.android.LocalVisionWeightPacks
import com.melvovan.privatefinance.recognition.android.RecognitionLearningState
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionConfig
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionSettings
import com.melvovan.privatefinance.recognition.android.SimilarMemoryState
import com.melvovan.privatefinance.recognition.core.RecognitionCoordinator
import com.melvovan.privatefinance.ui.AtmospherePreset
import com.melvovan.privatefinance.ui.SurfaceStyle
import kotlin.Pair
import kotlinx.coroutines.Job

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException if the application is not PrivateFinanceApp.
     */
    internal val services = (application as PrivateFinanceApp).services
    private val preferences = services.preferences

    internal val unlockSession = UnlockSessionState(independentRecognition = false)

    private val messagesState = mutableStateOf<List<UiMessage>>(emptyList())
    internal val messages: State<List<UiMessage>> = messagesState

    private val loadingState = mutableStateOf(false)
    val loading: State<Boolean> = loadingState

    internal val composerSessionState = mutableStateOf(ComposerSession())
    internal val composerSession: State<ComposerSession> = composerSessionState

    private val queueInFlightState = mutableStateOf(false)
    val queueInFlight: State<Boolean> = queueInFlightState

    val quickDraft = mutableStateOf(QuickDraft.today())
    val ledgerUi = mutableStateOf(LedgerUiState())
    val budgetText = mutableStateOf("")
    val atmospherePreset = mutableStateOf(AtmospherePreset.SILICON_FOREST)
    internal val surfaceStyle = mutableStateOf(SurfaceStyle.LIQUID)
    internal val notificationHealthState = mutableStateOf(services.notificationListenerHealth())
    internal val notificationHealth: State<NotificationListenerHealthSnapshot> = notificationHealthState
    internal val autoSettings = mutableStateOf(AutoSettings())
    internal val navigationRequest = mutableStateOf<String?>(null)
    internal val developerOptionsUnlocked = mutableStateOf(false)
    internal val recognitionReplay = mutableStateOf(RecognitionReplayUi())
    internal val recognitionExperimentEnabled = mutableStateOf(false)
    internal val localOcrEnabled = mutableStateOf(false)
    /**
     * Checked once at construction; any exception from Play services counts as unavailable rather
     * than failing the ViewModel.
     */
    internal val localOcrAvailable: Boolean = run {
        try {
            GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(application) == ConnectionResult.SUCCESS
        } catch (error: Throwable) {
            false
        }
    }
    private val recognitionCoordinator: RecognitionCoordinator by lazy { services.recognitionCoordinator() }
    internal val onDeviceExperimentMode = mutableStateOf(false)
    internal val remoteOnlyMode = mutableStateOf(false)
    /**
     * No cached copy; every access reads services.remoteSettings again.
     */
    private val remoteSettings: RemoteRecognitionSettings
        get() = services.remoteSettings
    internal val recognitionLearning = mutableStateOf(RecognitionLearningState())
    internal val similarLearning = mutableStateOf(SimilarMemoryState())
    internal val similarLiveSuppress =
        mutableStateOf(
            ExperimentalSimilarSuppressState(
                windowMinutes = preferences.similarLiveSuppressWindow(),
                amount = preferences.similarLiveSuppressAmount(),
            ),
        )
    internal val lastNormalizedImageSize = mutableStateOf<Pair<Int, Int>?>(null)
    /**
     * With no learned "global" target, left and top default to "12" and the anchor to an empty
     * string.
     */
    internal val cosmeticLeftInput =
        mutableStateOf(preferences.learnedCosmeticTarget("global")?.left?.toString() ?: "12")
    internal val cosmeticTopInput =
        mutableStateOf(preferences.learnedCosmeticTarget("global")?.top?.toString() ?: "12")
    internal val cosmeticAnchorInput =
        mutableStateOf(
            preferences
                .learnedCosmeticTarget("global")
                ?.anchorText
                ?.toString()
                .orEmpty(),
        )
    internal val allowlistPackageInput = mutableStateOf("")
    internal val accessibilityExperiment = mutableStateOf(services.accessibilityExperiment())
    internal val accessibilityHandTest = mutableStateOf(services.accessibilityHandTest())
    internal val localModelExperimentEnabled = mutableStateOf(false)
    internal val externalWeightPacks = mutableStateOf(LocalVisionWeightPacks.snapshot(application))
    /**
     * Fetched only on first use, not at construction.
     */
    private val learningSecret: ByteArray by lazy { services.learningSecret() }
    /**
     * Endpoint and model are read once from saved settings; later changes to remoteSettings do not
     * update this state by themselves.
     */
    internal val remoteConfig = mutableStateOf(RemoteRecognitionConfig(remoteSettings.endpoint(), remoteSettings.model()))
    internal val remoteEndpointInput = mutableStateOf(remoteConfig.value.endpoint)
    /**
     * The saved token is never loaded back into the input; it starts empty and remoteTokenSaved
     * starts false.
     */
    internal val remoteTokenInput = mutableStateOf("")
    internal val remoteTokenSaved = mutableStateOf(false)
    internal val remoteSetup = mutableStateOf(RemoteSetupUi())

    internal val captureImage = mutableStateOf<String?>(null)

    internal val incomingSharedImage = mutableStateOf<String?>(null)
    private var recognitionReplayJob: Job? = null

    private var recognitionRevision: Long = 0
    override fun onCleared() {
        // Stop any recognition work and replay owned by this ViewModel.
        recognitionRevision += 1
        cancelActiveLocalVision()
        recognitionReplayJob?.cancel()
        recognitionReplayJob = null
        super.onCleared()
    }


    internal fun selectCaptureImage(uri: String) {
        if (Uri.parse(uri).scheme != ContentResolver.SCHEME_CONTENT) {
            postMessage("请选择系统提供的图片")
            return
        }
        // The replay belongs to the previous image, so it is cleared before the new URI is stored.
        clearRecognitionReplay()
        captureImage.value = uri
    }

    // A screenshot shared from another app.
    internal fun acceptSharedImage(uri: String) {
        // Navigation to capture happens even when the URI was rejected, so the screen then shows
        // the earlier image or none, alongside the posted message.
        selectCaptureImage(uri)
        navigate("capture")
    }
}
