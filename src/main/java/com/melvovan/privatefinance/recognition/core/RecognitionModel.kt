package com.melvovan.privatefinance.recognition.core

enum class RecognitionSource {
    Notification,
    SelectedImage,
    Accessibility,
    ;

    fun label(): String = when (this) {
        Notification -> "通知"
        SelectedImage -> "截图"
        Accessibility -> "无障碍"
    }
}

/** The pipeline stage that produced a result. */
enum class RecognitionStage { Rules, Ocr, TextModel, VisionModel }

/** Constant names are wire values (remote responses call valueOf). */
enum class RecognitionVerdict { Financial, NonFinancial, Unknown, Error }

/** Constant names are wire values (remote responses call valueOf). */
enum class TransactionDirection { Expense, Income, Refund, Transfer, Unknown }

enum class RecognitionRequestedField { Amount, Currency, Direction, Counterparty, TransactionSucceeded, Category }

enum class RecognitionCandidateCurrency { Unknown, Cny, Foreign }

/**
 * One recognition request: a notification's text, a selected screenshot (imageRef, with its OCR
 * text filled in later) or an accessibility window's visible text.
 */
data class RecognitionInput(
    val id: String,
    val revision: Long,
    val source: RecognitionSource,
    val capturedAtMillis: Long,
    val imageRef: String? = null,
    val sourceName: String = "",
    val sourceVersion: String = "",
    val text: String = "",
)

data class RecognitionFields(
    val amount: String? = null,
    val currency: String? = null,
    val direction: TransactionDirection = TransactionDirection.Unknown,
    val counterparty: String? = null,
    val transactionSucceeded: Boolean? = null,
)

/** Half-open span [start, endExclusive) of recognised text, with the field it backs. */
data class TextEvidence(
    val text: String,
    val start: Int,
    val endExclusive: Int,
    val field: String? = null,
    val box: ImageEvidenceBox? = null,
)

/** Image rectangle in pixels backing a piece of text evidence. */
data class ImageEvidenceBox(val left: Int, val top: Int, val right: Int, val bottom: Int)

/** The verdict and fields of one recognition; engineVersion names the rules/model/server that produced it. */
data class RecognitionResult(
    val verdict: RecognitionVerdict,
    val fields: RecognitionFields = RecognitionFields(),
    val evidence: List<TextEvidence> = emptyList(),
    val conflicts: List<String> = emptyList(),
    val missing: List<String> = emptyList(),
    val stage: RecognitionStage,
    val engineVersion: String = "",
    val reasons: List<String> = emptyList(),
    val riskTag: String? = null,
)

/** Extra answers a candidate may carry besides its fields, such as a classified category. */
data class RecognitionCandidateExtras(val categoryId: String? = null)

/** One transaction (or classification target) found in an input; one screenshot may hold several. */
data class RecognitionCandidate(
    val id: String,
    val result: RecognitionResult,
    val providedFields: Set<RecognitionRequestedField> = emptySet(),
    val extras: RecognitionCandidateExtras? = null,
)

interface OcrEngine {
    val version: String
    suspend fun recognize(imageRef: String): OcrResult
}

data class OcrResult(
    val text: String,
    val blocks: List<TextEvidence>,
    val error: String? = null,
)

/** The local recognition of one input: OCR, result and the router's decision. */
data class RecognitionTrace(
    val input: RecognitionInput,
    val ocr: OcrResult,
    val result: RecognitionResult,
    val route: RecognitionRoute,
)

/** Privacy-reduced rule-vs-model comparison of one notification: a digest, no raw text. */
data class RecognitionObservation(
    val eventId: String,
    val source: String,
    val capturedAt: Long,
    val digest: String,
    val ruleVerdict: RecognitionVerdict,
    val modelVerdict: RecognitionVerdict?,
    val amountAgrees: Boolean?,
    val directionAgrees: Boolean?,
)

fun recognitionObservationOf(
    eventId: String,
    source: String,
    capturedAt: Long,
    digest: String,
    rule: RecognitionResult,
    model: RecognitionResult?,
): RecognitionObservation {
    val ruleAmount = rule.fields.amount?.trim()?.toBigDecimalOrNull()
    val modelAmount = model?.fields?.amount?.trim()?.toBigDecimalOrNull()
    return RecognitionObservation(
        eventId = eventId,
        source = source,
        capturedAt = capturedAt,
        digest = digest,
        ruleVerdict = rule.verdict,
        modelVerdict = model?.verdict,
        // Comparisons need both sides; compareTo ignores scale, so 12.5 agrees with 12.50.
        amountAgrees = if (ruleAmount != null && modelAmount != null) ruleAmount.compareTo(modelAmount) == 0 else null,
        directionAgrees = model?.let { rule.fields.direction == it.fields.direction },
    )
}
