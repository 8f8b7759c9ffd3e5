package com.melvovan.privatefinance

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.melvovan.privatefinance.recognition.android.RecognitionLearningState
import com.melvovan.privatefinance.recognition.core.LearnedRuleLifecycle
import com.melvovan.privatefinance.recognition.core.LearningManagement
import com.melvovan.privatefinance.recognition.core.LocalModelCancellation

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private enum class ReplayExecutionMode { Standard, OnDeviceExperiment, RemoteOnly }

    private val recognitionReplay = mutableStateOf(RecognitionReplayUi(running = false))
    private val recognitionLearning = mutableStateOf(RecognitionLearningState())
    private val onDeviceExperimentMode = mutableStateOf(false)
    private var activeLocalModelCancellation: LocalModelCancellation? = null
    private var lastReplayImageRef: String? = null

    internal fun forceReplayBypassingMemory() {
        // On-device experiment results must not bypass the memory flow
        if (recognitionReplay.value.onDeviceExperiment || onDeviceExperimentMode.value) {
            postMessage("仅端侧实验请直接重新选择图片；实验结果不能转入正式学习或绕过记忆流程")
            return
        }
        val imageRef = lastReplayImageRef ?: return postMessage("当前没有可重识别的图片")
        replaySelectedImage(
            imageRef,
            bypassExactMemory = true,
            bypassSimilarMemory = true,
            mode = ReplayExecutionMode.Standard,
        )
    }

    internal fun setPositiveLearningEnabled(enabled: Boolean) {
        updateLearningState { it.copy(positiveLearningEnabled = enabled) }
    }

    internal fun setNegativeMemoryEnabled(enabled: Boolean) {
        updateLearningState { it.copy(negativeMemoryEnabled = enabled) }
    }

    internal fun reviewCurrentReplay(ruleId: String, shouldMatch: Boolean) {
        val replay = recognitionReplay.value
        // With no replay input or an unknown rule id, this returns without any message.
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
        // The state is written back only when the review changed the rule, but the reason is
        // posted either way.
        if (review.rule != rule) {
            updateLearningState { current ->
                current.copy(rules = current.rules.map { if (it.id == ruleId) review.rule else it })
            }
        }
        postMessage(review.reason)
    }

    internal fun enableLearnedRule(ruleId: String) {
        val rule = recognitionLearning.value.rules.find { it.id == ruleId } ?: return
        // The enable call may throw; its message is shown, with a fallback when it has none.
        runCatching { LearningManagement.enable(rule) }
            .onSuccess { enabled ->
                updateLearningState { current ->
                    current.copy(rules = current.rules.map { if (it.id == ruleId) enabled else it })
                }
                postMessage("规则已启用；命中只会生成待核对结果")
            }
            .onFailure { postMessage(it.message ?: "规则尚不能启用") }
    }

    internal fun pauseLearnedRule(ruleId: String) {
        // An unknown id leaves the list unchanged, as do revoke, delete and the memory toggle.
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

    internal fun cancelCaptureRecognition() {
        val previous = recognitionReplay.value
        // The previous state is read before clearing, because only its experiment flag and one
        // explanatory trace survive.
        clearRecognitionReplay()
        recognitionReplay.value = RecognitionReplayUi(
            onDeviceExperiment = previous.onDeviceExperiment,
            traces = if (previous.onDeviceExperiment) {
                listOf("已停止仅端侧实验并清除本次样本。旧任务不会继续调用本地模型；如需正式识别，请重新选择截图。")
            } else {
                listOf("已停止等待，截图保留。可以重试或手动填写；已发送的请求可能仍由服务商计费。")
            },
        )
    }

    fun cancelRecognitionForBackground() {
        val iterationActive = recognitionReplay.value.running
        // Idle state is left untouched; clearing happens only while a replay runs or a local model
        // call can still be cancelled.
        if (iterationActive || activeLocalModelCancellation != null) clearRecognitionReplay()
    }

    internal fun editLearnedRule(
        ruleId: String,
        requiredAnchors: String,
        amountAnchor: String,
        directionAnchor: String,
        successAnchor: String,
        forbiddenAnchors: String,
    ) {
        val rule = recognitionLearning.value.rules.find { it.id == ruleId } ?: return
        // Edits that build the definition are wrapped so any exception is reported instead of
        // saved. A saved edit also bumps the version and expires 30 days later: 30L * 24 * 60 * 60
        // * 1000 = 2,592,000,000 ms, which needs the Long literal because it exceeds
        // Int.MAX_VALUE.
        runCatching {
            // Anchor lists split on '、', ASCII ',' and newline, then are trimmed, emptied of
            // blanks and deduplicated, so "a、b,,a" becomes [a, b].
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
                        shadowMatches = emptySet(),
                        shadowMisses = emptySet(),
                        shadowSamples = emptySet(),
                        confirmedHits = 0,
                        pendingNote = "用户编辑后需重新影子验证",
                        reviewed = false,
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

    companion object
}
