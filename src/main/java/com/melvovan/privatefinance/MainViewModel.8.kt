package com.melvovan.privatefinance

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import com.melvovan.privatefinance.recognition.android.RemoteImagePreprocessor
import com.melvovan.privatefinance.recognition.android.RemoteModelCallContext
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionClient
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionConfig
import com.melvovan.privatefinance.recognition.android.RemoteReplaySession
import com.melvovan.privatefinance.recognition.core.OcrResult
import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationResult
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationTask
import com.melvovan.privatefinance.recognition.core.RecognitionPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionQueueOutcome
import com.melvovan.privatefinance.recognition.core.RecognitionQueuePriority
import com.melvovan.privatefinance.recognition.core.RecognitionRequestedField
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionRouter
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKey
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKind
import com.melvovan.privatefinance.recognition.core.RecognitionTrace
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.RemoteStage
import com.melvovan.privatefinance.recognition.core.TransactionDirection

class MainViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var services: AppServices
        private set
    private lateinit var recognitionExperimentEnabled: MutableState<Boolean>
    private lateinit var remoteRecognitionClient: RemoteRecognitionClient
    private lateinit var remoteImagePreprocessor: RemoteImagePreprocessor
    /**
     * Replays capture this value when they start and stop counting as current once it changes.
     */
    var recognitionRevision = 0L

    fun emptyRecognitionTrace(
        input: RecognitionInput,
        policy: RecognitionPolicy,
        error: String,
    ): RecognitionTrace {
        // OCR text is empty and the error doubles as its message, so the router decides on an
        // Unknown verdict at the Ocr stage.
        val ocr = OcrResult("", emptyList(), error)
        val result = RecognitionResult(
            verdict = RecognitionVerdict.Unknown,
            reasons = listOf("OCR 结果：$error"),
            stage = RecognitionStage.Ocr,
            riskTag = "disabled",
        )
        return RecognitionTrace(input, ocr, result, RecognitionRouter.decide(input, result, policy))
    }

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
        val outcome = session.run(input, localTrace, policy, targetConfig)
        return RecognitionReplayUi(
            traceText = localTrace,
            remoteResults = outcome.remoteResults,
            remoteMessages = outcome.remoteMessages,
            remoteUsage = outcome.remoteUsage,
            sourceInput = input,
            ocrText = outcome.finalText,
            finalResult = outcome.finalResult,
        )
    }

    suspend fun runUnifiedReplay(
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
        val config = remoteSettings.loadConfig()
        return when (val outcome = services.recognition.submit(
            RecognitionTaskKey("capture:${input.id}", revision, "capture-extract"),
            RecognitionQueuePriority.Foreground,
            RecognitionOrchestrationTask(
                sourceKey = "capture:${input.id}",
                input = input.copy(mobileOcrText = localTrace.ocr.text),
                requestedFields = setOf(
                    RecognitionRequestedField.Amount, RecognitionRequestedField.Currency,
                    RecognitionRequestedField.Direction, RecognitionRequestedField.Counterparty,
                    RecognitionRequestedField.TransactionSucceeded,
                ),
                providedCandidates = listOfNotNull(ruleSeedCandidate(localTrace.result)),
                kind = RecognitionTaskKind.Extract,
            ),
            RecognitionOrchestrationPolicy(
                sensitiveOptInEnabled = true,
                remoteAuthorized = config.authorized,
                remoteCurrent = { remoteSettings.loadConfig().authorized && remoteSettings.callContext().stillMatches(targetSnapshot) },
                stillCurrent = { revision == recognitionRevision },
                knownCategories = vocabulary.first.filter(String::isNotBlank).toSet(),
                knownAccountIds = vocabulary.second,
            ),
        )) {
            is RecognitionQueueOutcome.Refused -> RecognitionReplayUi(
                traceText = localTrace,
                sourceInput = input,
                ocrText = localTrace.ocr.text,
                finalResult = localTrace.result,
                error = "识别队列未执行：${refusalLabel(outcome.reason)}",
            )
            is RecognitionQueueOutcome.Executed<*> -> {
                // The star projection erases the value type, so the extract task's value is cast
                // back to its orchestration result; any other value type throws ClassCastException
                // here.
                val result = outcome.value as RecognitionOrchestrationResult
                RecognitionReplayUi(
                    traceText = localTrace,
                    remoteMessages = result.attempts.filter { it.executorId != "rules" }
                        .map(::attemptLabel) + "最终：${result.reason}",
                    remoteUsage = remoteSettings.loadUsage(),
                    sourceInput = input,
                    ocrText = localTrace.ocr.text,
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
        // Only a financial verdict from the rules stage can seed the orchestration.
        if (result == null || result.stage != RecognitionStage.Rules || result.verdict != RecognitionVerdict.Financial) return null
        val fields = result.fields
        // Without an amount the rules result is not offered as a candidate.
        if (fields.amount == null) return null
        val provided = buildSet<RecognitionRequestedField> {
            if (fields.amount != null) add(RecognitionRequestedField.Amount)
            if (fields.currency != null) add(RecognitionRequestedField.Currency)
            // An Unknown direction counts as not provided, so the orchestration still requests it.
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

}
