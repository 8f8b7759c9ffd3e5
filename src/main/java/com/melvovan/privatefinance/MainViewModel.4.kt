package com.melvovan.privatefinance

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.recognition.android.CaptureCandidateReview
import com.melvovan.privatefinance.recognition.core.RecognitionFields
import com.melvovan.privatefinance.recognition.core.ScreenshotSuggestions
import java.math.BigDecimal
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Fingerprints the captured image first, then opens the draft editor from the
     * chosen financial candidate or, without one, from the parsed recognition result.
     */
    internal fun beginRecognitionReview(candidateId: String?) {
        if (unlockSession.locked.value) return
        val current = recognitionReplay.value
        if (current.onDeviceExperiment) {
            postMessage("仅端侧实验结果已隔离，不能进入核对记账或正式学习；请新建一笔手工账目。")
            return
        }
        val sourceImage = captureImage.value ?: lastReplayImageRef
        // Two-phase entry: without a fingerprint, hash the image in the background, then re-enter
        // with the same candidate id. The second pass skips this branch because the fingerprint is
        // then set.
        if (captureReviewFingerprint == null && sourceImage != null) {
            // A hash already in flight will re-enter on its own, so a repeated tap is ignored
            // instead of starting a second job.
            if (current.running) return
            val originalRevision = recognitionRevision
            val requestedCandidateId = candidateId
            recognitionReplay.value = current.copy(running = true)
            recognitionReplayJob = viewModelScope.launch {
                try {
                    val normalized = exactImageFingerprintPreprocessor.prepare(sourceImage)
                    // SHA-256 gives 32 bytes, which become 64 lowercase hex characters.
                    val fingerprint = MessageDigest.getInstance("SHA-256")
                        .digest(normalized)
                        .joinToString("") { "%02x".format(it) }
                    // A newer recognition has replaced this one, so the stale fingerprint must not
                    // be attached to it.
                    if (originalRevision != recognitionRevision) return@launch
                    captureReviewFingerprint = fingerprint
                    // `current` was not running (checked above), so this clears the running flag.
                    recognitionReplay.value = current
                    // The session may have locked while hashing ran.
                    if (!unlockSession.locked.value) {
                        beginRecognitionReview(requestedCandidateId)
                    }
                } catch (cancelled: CancellationException) {
                    // Rethrown so cancelling the job is not reported as an unreadable image.
                    throw cancelled
                } catch (e: Exception) {
                    if (originalRevision == recognitionRevision) {
                        recognitionReplay.value = current.copy(
                            running = false,
                            errorMessage = "图片无法读取，请重新选择或手动记账"
                        )
                    }
                }
            }
            return
        }
        val financialCandidates = CaptureCandidateReview.financial(current.candidates)
        // An unknown or null id falls back to the first financial candidate.
        val candidate = candidateId?.let { id ->
            financialCandidates.firstOrNull { it.id == id }
        } ?: financialCandidates.firstOrNull()

        if (candidate != null) {
            // Conflicts are plain messages, so a direction or type conflict is found by substring.
            val directionConflict = candidate.result.conflicts
                .any { "方向" in it || "类型" in it }
            val review = CaptureCandidateReview.review(candidate, directionConflict)
            if (review.unsupportedCurrency) {
                postMessage("该候选不是人民币，请手工核实币种后手动记账")
                return
            }
            if (review.amount == null) {
                postMessage("该候选没有可用的正金额，请手动填写")
                return
            }
            val candidateDraftId = UUID.randomUUID().toString()
            // Clearing both ids makes the editor treat this as a new draft, not an edit.
            editorEntryId = null; editorDraftId = null
            editorIsCapture = true
            setEditorDirectionConfirmed(review.directionConfirmed)
            setEditorCurrencyUnconfirmed(
                CaptureCandidateReview.currencyAdmission(review.currency) ==
                    CaptureCandidateReview.CurrencyAdmission.Unknown
            )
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

        val result = current.finalResult ?: current.trace?.result
        val fields = result?.fields ?: RecognitionFields()
        val manualSuggestions = ScreenshotSuggestions.amounts(current.recognizedText)
        // The text heuristic is used only when the parsed direction is Unknown.
        val trustedDirection = fields.direction.takeIf {
            it != com.melvovan.privatefinance.recognition.core.TransactionDirection.Unknown
        } ?: ScreenshotSuggestions.direction(current.recognizedText)
        val currency = fields.currency
        // A missing currency does not block; only an explicit non-CNY code does.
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
        // Confirmed only with a known direction and no direction/type conflict.
        setEditorDirectionConfirmed(
            trustedDirection != com.melvovan.privatefinance.recognition.core.TransactionDirection.Unknown &&
                !directionConflict
        )
        setEditorCurrencyUnconfirmed(
            CaptureCandidateReview.currencyAdmission(currency) ==
                CaptureCandidateReview.CurrencyAdmission.Unknown
        )
        editorInput.value = DraftInput(
            id = draftId,
            idempotencyKey = captureReviewFingerprint?.let { "capture:$it" } ?: "capture:$draftId",
            occurredAt = System.currentTimeMillis(),
            transactionType = when (trustedDirection) {
                com.melvovan.privatefinance.recognition.core.TransactionDirection.Income -> "income"
                com.melvovan.privatefinance.recognition.core.TransactionDirection.Transfer -> "transfer"
                com.melvovan.privatefinance.recognition.core.TransactionDirection.Refund -> "refund"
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
}
