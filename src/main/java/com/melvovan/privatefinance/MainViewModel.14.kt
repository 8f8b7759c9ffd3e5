package com.melvovan.privatefinance

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentState
import com.melvovan.privatefinance.recognition.android.ExternalWeightPackHost
import com.melvovan.privatefinance.recognition.android.LocalModelProvider
import com.melvovan.privatefinance.recognition.core.AccessibilitySourceConsent
import com.melvovan.privatefinance.recognition.core.LocalModelGateCheck
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val applicationContext = application.applicationContext
    private val services = AppServices.get(application)
    private val recognitionReplay: MutableState<RecognitionReplayUi>
    private val recognitionExperimentEnabled: MutableState<Boolean>
    private val onDeviceExperimentMode: MutableState<Boolean>
    private val remoteOnlyMode: MutableState<Boolean>
    private val accessibilityExperiment: MutableState<AccessibilityExperimentState>
    private val localModelExperimentEnabled: MutableState<Boolean>

    internal fun syncLearningCloud() = viewModelScope.launch {
        // Sync and revoke share the busy flag, so only one runs at a time. The check and set both
        // run on the main thread, so two taps cannot both pass.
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

    internal fun clearSimilarMemories() {
        updateSimilarState { it.copy(memories = emptyList()) }
        postMessage("相似记忆已清空")
    }

    internal fun setAccessibilityExperimentEnabled(enabled: Boolean) {
        persistAccessibilityState(accessibilityExperiment.value.copy(enabled = enabled))
    }

    internal fun setAccessibilitySourceAllowed(packageName: String, allowed: Boolean) {
        val now = System.currentTimeMillis()
        // Drops any earlier entry for this package, so the list keeps one consent per package with
        // the latest timestamp.
        val next = accessibilityExperiment.value.sourceConsents
            .filterNot { it.packageName == packageName } + AccessibilitySourceConsent(
            packageName,
            allowed,
            now,
        )
        persistAccessibilityState(accessibilityExperiment.value.copy(sourceConsents = next))
    }

    internal fun setLocalModelExperimentEnabled(enabled: Boolean) {
        // The request is saved first. If no provider is present, it is overwritten with "false"
        // below, so the stored value and the state never stay enabled without a provider.
        services.settings.put("recognition_local_model_enabled", enabled.toString())
        localModelExperimentEnabled.value = enabled && LocalModelProvider.available
        if (!LocalModelProvider.available && enabled) {
            postMessage(LocalModelProvider.unavailableReason)
            localModelExperimentEnabled.value = false
            services.settings.put("recognition_local_model_enabled", "false")
        }
    }

    internal fun localModelGateChecks(): List<LocalModelGateCheck> =
        LocalModelProvider.inspect(recognitionExperimentEnabled.value, localModelExperimentEnabled.value)

    internal fun hasLoadedLocalVisionModel(): Boolean = ExternalWeightPackHost.hasLoadedRuntime()

    /**
     * Both the toggle and a loaded runtime are required. The toggle alone is not enough.
     */
    internal fun localVisionReady(): Boolean =
        localModelExperimentEnabled.value && hasLoadedLocalVisionModel()

    internal fun openStandardRecognitionReplay() {
        // A replay captured in on-device mode is discarded so its result does not show up in the
        // standard or remote-only view.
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

    internal fun openLoadedLocalVisionReplay() {
        if (!hasLoadedLocalVisionModel()) {
            postMessage("请先在模型与权重中选用并成功加载端侧视觉权重")
            return
        }
        // The local toggle depends on the recognition experiment, so that is switched on first.
        if (!recognitionExperimentEnabled.value) setRecognitionExperimentEnabled(true)
        setLocalModelExperimentEnabled(true)
        // The toggle stays false when no provider is available. The reason has already been
        // posted, so this stops without navigating.
        if (!localModelExperimentEnabled.value) return
        onDeviceExperimentMode.value = true
        remoteOnlyMode.value = false
        navigate("lab/replay")
        postMessage(
            "已进入仅端侧实验回放。选择截图后直接运行本地模型，不读取远程授权、不调用远端，也不会写入正式学习或账本。",
        )
    }

    internal fun importExternalWeightPack(uri: Uri) {
        // Does nothing when the host is unsupported.
        if (!ExternalWeightPackHost.supported) return
        // The import reads files off the main thread. Its result is shown back on Main.
        viewModelScope.launch(Dispatchers.IO) {
            val message = ExternalWeightPackHost.importFromTree(applicationContext, uri)
            withContext(Dispatchers.Main) { showImportResult(message) }
        }
    }

    internal fun selectExternalWeightPack(id: String, version: String) {
        if (!ExternalWeightPackHost.supported) return
        viewModelScope.launch(Dispatchers.IO) { selectExternalWeightPackInBackground(id, version) }
    }

}
