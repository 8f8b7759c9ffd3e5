/*
 * Turns one recognition input into a trace. Image input is OCR'd first, while structured text is
 * used as is. The text is then scored by fixed rules, and RecognitionRouter picks the next step
 * from that result and the caller's RecognitionPolicy. Settled results are accepted; otherwise the
 * router escalates in a fixed order (remote text, remote vision, on-device experiment) before
 * falling back to manual review.
 */
package com.melvovan.privatefinance.recognition.core

/** Routing permissions for one local recognition. */
data class RecognitionPolicy(
    val allowOnDeviceExperiment: Boolean,
    val allowRemoteText: Boolean = false,
    val allowRemoteVision: Boolean = false,
)

enum class RecognitionRouteAction { Accept, RemoteText, RemoteVision, OnDeviceExperiment, Manual }

data class RecognitionRoute(val action: RecognitionRouteAction, val reason: String)

object RecognitionRouter {
    /** The next step for a local result: accept it, escalate as far as the policy allows, or leave it to the user. */
    fun decide(input: RecognitionInput, result: RecognitionResult, policy: RecognitionPolicy): RecognitionRoute {
        val fields = result.fields
        return when {
            // Checked first, so a non-financial verdict is accepted whatever its fields or
            // conflicts.
            result.verdict == RecognitionVerdict.NonFinancial ->
                RecognitionRoute(RecognitionRouteAction.Accept, "已判定为非交易")
            // Currency and counterparty are not required: a single amount, a known direction and
            // no conflicts are enough to accept.
            result.verdict == RecognitionVerdict.Financial && fields.amount != null &&
                fields.direction != TransactionDirection.Unknown && result.conflicts.isEmpty() ->
                RecognitionRoute(RecognitionRouteAction.Accept, "本地字段完整")
            // A result stopped at the OCR stage has no text to send.
            policy.allowRemoteText && result.stage != RecognitionStage.Ocr ->
                RecognitionRoute(RecognitionRouteAction.RemoteText, "本地字段不完整，交给远端文字模型")
            // Needs an image as well as permission, so structured text with only remote vision
            // allowed falls through to the on-device or manual step.
            policy.allowRemoteVision && input.imageRef != null ->
                RecognitionRoute(RecognitionRouteAction.RemoteVision, "本地字段不完整，交给视觉模型")
            policy.allowOnDeviceExperiment ->
                RecognitionRoute(RecognitionRouteAction.OnDeviceExperiment, "本地字段不完整，交给端侧实验")
            else -> RecognitionRoute(RecognitionRouteAction.Manual, "本地字段不完整，请手动核对")
        }
    }
}

/** The local pipeline: OCR, then text rules, then the router's decision. */
class RecognitionCoordinator(private val ocr: OcrEngine) {
    suspend fun replayImage(input: RecognitionInput, policy: RecognitionPolicy): RecognitionTrace {
        val imageRef = requireNotNull(input.imageRef) { "image input without imageRef" }
        val ocrResult = ocr.recognize(imageRef)
        // An OCR error wins even when text came back; the result gets stage Ocr, which stops the
        // router from choosing remote text.
        val result = ocrResult.error?.let { error ->
            RecognitionResult(
                verdict = RecognitionVerdict.Unknown,
                stage = RecognitionStage.Ocr,
                engineVersion = ocr.version,
                reasons = listOf("OCR 失败：$error"),
            )
        } ?: recognizeText(ocrResult.text)
        return RecognitionTrace(input, ocrResult, result, RecognitionRouter.decide(input, result, policy))
    }

    /** Structured text (an accessibility window) skips OCR: the input's own text is the OCR text. */
    fun replayStructuredText(input: RecognitionInput, policy: RecognitionPolicy): RecognitionTrace {
        val result = recognizeText(input.text)
        // No blocks are recorded, since no OCR layout exists for structured text.
        return RecognitionTrace(input, OcrResult(input.text, emptyList()), result, RecognitionRouter.decide(input, result, policy))
    }

    internal companion object {
        const val ENGINE_VERSION = "screenshot-rules/1"

        /**
         * Financial needs one amount plus a direction or success word; no amount and no direction
         * is NonFinancial; anything else (several amounts, blank text) stays Unknown.
         */
        fun recognizeText(text: String): RecognitionResult {
            val amounts = ScreenshotSuggestions.amountMatches(text)
            // Amounts are compared in normalised form, so ¥12.50 and 12.5元 both become 12.5 and
            // count once.
            val distinct = amounts.map { it.second }.distinct()
            // Null both when no amount was found and when several different ones were.
            val amount = distinct.singleOrNull()
            val fields = RecognitionFields(
                amount = amount,
                currency = ScreenshotSuggestions.currency(text),
                direction = ScreenshotSuggestions.direction(text),
                counterparty = ScreenshotSuggestions.counterparty(text),
                transactionSucceeded = ScreenshotSuggestions.succeeded(text),
            )
            val verdict = when {
                text.isBlank() -> RecognitionVerdict.Unknown
                // For example, 支付成功 ¥12.50 gives one amount 12.5 and direction Expense, so the
                // verdict is Financial; a success word also suffices when the direction is
                // unknown.
                amount != null && (fields.direction != TransactionDirection.Unknown || fields.transactionSucceeded == true) ->
                    RecognitionVerdict.Financial
                // Ambiguous amounts are never NonFinancial: two distinct amounts leave distinct
                // non-empty, so the verdict stays Unknown.
                distinct.isEmpty() && fields.direction == TransactionDirection.Unknown -> RecognitionVerdict.NonFinancial
                else -> RecognitionVerdict.Unknown
            }
            // transactionSucceeded is never listed as missing.
            val missing = if (verdict == RecognitionVerdict.NonFinancial) emptyList() else buildList {
                if (fields.amount == null) add("amount")
                if (fields.currency == null) add("currency")
                if (fields.direction == TransactionDirection.Unknown) add("direction")
                if (fields.counterparty == null) add("counterparty")
            }
            // Evidence is the first match of the chosen amount, with its inclusive range turned
            // into a half-open span; with no single amount no match equals null, so evidence is
            // empty.
            return RecognitionResult(
                verdict = verdict,
                fields = fields,
                evidence = amounts.filter { it.second == amount }.take(1).map { (range, _) ->
                    TextEvidence(text.substring(range), range.first, range.last + 1, "amount")
                },
                conflicts = if (distinct.size > 1) listOf("金额不唯一：${distinct.joinToString("、")}") else emptyList(),
                missing = missing,
                stage = RecognitionStage.Rules,
                engineVersion = ENGINE_VERSION,
            )
        }
    }
}
