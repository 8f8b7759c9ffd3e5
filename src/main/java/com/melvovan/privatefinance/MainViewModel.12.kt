package com.melvovan.privatefinance

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentProvider
import com.melvovan.privatefinance.recognition.android.HandTestCosmeticRegion
import com.melvovan.privatefinance.recognition.android.LearningExport
import com.melvovan.privatefinance.recognition.android.RecognitionLearningState
import com.melvovan.privatefinance.recognition.android.SimilarLiveSuppressProvider
import com.melvovan.privatefinance.recognition.android.SimilarMemoryState
import com.melvovan.privatefinance.sync.LearningCloudSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val applicationContext: Context = application.applicationContext
    private val recognitionLearning = mutableStateOf(RecognitionLearningState())
    private val similarLearning = mutableStateOf(SimilarMemoryState())
    private val similarLiveSuppress = mutableStateOf(SimilarLiveSuppressProvider.snapshot())
    private val lastNormalizedImageSize = mutableStateOf<Pair<Int, Int>?>(null)
    private val cosmeticLeftInput = mutableStateOf("")
    private val cosmeticTopInput = mutableStateOf("")
    private val cosmeticAnchorInput = mutableStateOf("")
    private val allowlistPackageInput = mutableStateOf("")
    private val accessibilityHandTest = mutableStateOf(AccessibilityExperimentProvider.lastSnapshot())
    internal val learningCloudStatus = mutableStateOf("")
    internal val learningCloudBusy = mutableStateOf(false)
    internal val learningCloudAuthorized = mutableStateOf(false)

    companion object

    internal fun editExactMemoryReason(memoryId: String, reason: String) {
        // Trim first, then cap at 120 characters, so a 130-character reason keeps its first 120.
        // Whitespace-only input is rejected. An unknown id changes nothing but still reports
        // success.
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

    internal fun clearLearningMemory() {
        // Clears recognition rules and memories together with the similar memories. The
        // similar-memory enabled flag is kept.
        updateLearningState { it.copy(rules = emptyList(), memories = emptyList()) }
        updateSimilarState { it.copy(memories = emptyList()) }
        postMessage("学习规则与非记账记忆已清空")
    }

    internal fun setSimilarShadowEnabled(enabled: Boolean) {
        updateSimilarState { it.copy(enabled = enabled) }
    }

    internal fun setSimilarLiveSuppressEnabled(enabled: Boolean) {
        // When live suppression is unavailable, both enabling and disabling are refused and the
        // stored state stays as it was.
        if (!SimilarLiveSuppressProvider.canEnableLiveSuppress) {
            postMessage(SimilarLiveSuppressProvider.unavailableReason)
            return
        }
        SimilarLiveSuppressProvider.setLiveSuppressEnabled(enabled)
        // Re-read the snapshot so the UI shows what the provider actually holds, not just the flag
        // that was requested.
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

    internal fun saveHandTestCosmeticRegion() {
        if (!SimilarLiveSuppressProvider.available) {
            postMessage(SimilarLiveSuppressProvider.unavailableReason)
            return
        }
        val imageSize = lastNormalizedImageSize.value ?: run {
            postMessage("请先选择一张截图，再确认装饰区域")
            return
        }
        // Non-numeric or Int-overflowing text parses to null and is rejected below. Negative
        // numbers still parse here.
        val left = cosmeticLeftInput.value.trim().toIntOrNull()
        val top = cosmeticTopInput.value.trim().toIntOrNull()
        val anchor = cosmeticAnchorInput.value.trim()
        if (left == null || top == null || anchor.isBlank()) {
            postMessage("请填写规范化左上角坐标和页面锚点")
            return
        }
        // The constructor may throw for invalid values. Its message is shown, with a generic text
        // when it has none.
        val region = runCatching { HandTestCosmeticRegion(left, top, anchor) }
            .getOrElse { error ->
                postMessage(error.message ?: "装饰区域无效")
                return
            }
        // The region is checked against the size of the last selected image, so saving needs an
        // image to have been chosen first.
        if (!region.fits(imageSize.first, imageSize.second)) {
            postMessage("9×8 区域超出当前选图 ${imageSize.first}×${imageSize.second}")
            return
        }
        SimilarLiveSuppressProvider.saveRegion(region)
        similarLiveSuppress.value = SimilarLiveSuppressProvider.snapshot()
        postMessage("已在本机保存 1 个手测装饰区域，未写入审核清单")
    }

    internal fun deleteHandTestCosmeticRegion() {
        // Passing null removes the stored region. The snapshot is refreshed as in the save path.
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
        setAccessibilitySourceAllowed(packageName, true)
        // The input is cleared only after a non-blank package name was submitted.
        allowlistPackageInput.value = ""
    }

    internal fun refreshAccessibilityHandTest() {
        accessibilityHandTest.value = AccessibilityExperimentProvider.lastSnapshot()
    }

    /**
     * Flips every entry whose exactOrigin id matches. An unknown id is a no-op.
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

    /**
     * Removes every entry with a matching exactOrigin id, not just the first.
     */
    internal fun deleteSimilarMemory(id: String) {
        updateSimilarState { state ->
            state.copy(memories = state.memories.filterNot { it.exactOrigin.id == id })
        }
    }

    internal fun editSimilarMemoryReason(id: String, reason: String) {
        // Same rule as exact memories: trim, cap at 120, reject blank. An unknown id leaves the
        // list unchanged.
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
     * Encodes the current values of both learning states at the moment of the call.
     */
    internal fun exportLearningBundle(): ByteArray {
        return LearningExport.encode(
            recognition = recognitionLearning.value,
            similar = similarLearning.value,
        )
    }

    internal suspend fun refreshLearningCloudStatus() {
        // Both values come from one LearningCloudSync instance on the IO dispatcher, so status and
        // authorization describe the same read. The state fields are written only after
        // withContext returns, back on the caller's context.
        val (summary, authorized) = withContext(Dispatchers.IO) {
            val sync = LearningCloudSync(applicationContext)
            sync.summary() to sync.authorized()
        }
        learningCloudStatus.value = summary
        learningCloudAuthorized.value = authorized
    }

}
