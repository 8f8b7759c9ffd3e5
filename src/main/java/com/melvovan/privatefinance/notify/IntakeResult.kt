package com.melvovan.privatefinance.notify

import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.recognition.core.RecognitionCandidateCurrency

/**
 * How a result shows in the notification list: Actionable results (a payment app's notification
 * the rules could not read) may still go to the model; Hidden ones are not shown.
 */
enum class NotificationListDisposition { Actionable, Pending, Posted, Hidden }

/**
 * The outcome of one notification. message is "已停用" when the source is off, "已自动入账" when an
 * entry was posted and starts with "已进入待核对" when a draft awaits review (draftId; reasonCode
 * "PENDING_REVIEW", or "PENDING_REVIEW_MODEL" for a model's candidate).
 */
data class IntakeResult(
    val source: String,
    val at: Long,
    val message: String,
    val disposition: NotificationListDisposition,
    val reasonCode: String? = null,
    val draftId: String? = null,
)

/** The rules' verdict on a notification: a parsed transaction to commit, or a final result. */
sealed interface NotificationDecision {
    val source: String
    val at: Long
    /** The notification's title and texts, non-blank and distinct, one a line. */
    val text: String

    data class Ready(
        override val source: String,
        override val at: Long,
        override val text: String,
        val parsed: QuickDraft,
        val pending: IntakeResult,
    ) : NotificationDecision

    data class Settled(
        override val source: String,
        override val at: Long,
        override val text: String,
        val result: IntakeResult,
    ) : NotificationDecision
}

/** An income or expense the model found in a notification the rules could not book. */
data class ModelProposal(
    val source: String,
    val at: Long,
    val amount: String,
    val direction: String,
    val counterparty: String?,
    val digest: String,
    val currency: RecognitionCandidateCurrency,
    val transactionSucceeded: Boolean?,
    val conflicts: List<String>,
    val candidateId: String,
    val identity: String,
    val revision: Long,
    val eventInstanceId: String,
)

/** A pending draft as a category task found it; a write is refused once the draft differs. */
data class DraftClassificationSnapshot(val draftId: String, val input: DraftInput)
