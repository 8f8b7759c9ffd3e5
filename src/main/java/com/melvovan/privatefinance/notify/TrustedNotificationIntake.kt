/*
 * Carries a payment notification to the ledger in two steps: classify reads it against the
 * templates and either settles it or returns Ready with a parsed QuickDraft, then commit books
 * that decision; commitModelProposal books a model's candidate instead. Both booking paths
 * re-check the source switch, pick the default source account for the direction, currency and
 * source, and turn a null from LedgerIntake.ingest into a Hidden DUPLICATE result.
 * classificationSnapshot and applyModelCategory let a later category task fill in a pending
 * draft's category only if the draft is still as it was read.
 */
package com.melvovan.privatefinance.notify

import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.quick.NotificationTemplate
import com.melvovan.privatefinance.quick.NotificationTemplatesFile
import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionCandidateCurrency
import com.melvovan.privatefinance.recognition.core.RecognitionFields
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.TemplateClause
import com.melvovan.privatefinance.recognition.core.TemplateProposal
import com.melvovan.privatefinance.recognition.core.TemplateProposalClause
import com.melvovan.privatefinance.recognition.core.TransactionDirection
import com.melvovan.privatefinance.recognition.core.providedFieldsOf
import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.json.Json

/** Notification text leaves the device only for an accepted source with the remote model allowed and granted. */
object NotificationRemoteGate {
    /**
     * All three must hold; a null grantedSources counts as not granted.
     */
    fun sendAllowed(settings: AutoSettings, source: String, grantedSources: Set<RecognitionSource>?): Boolean =
        settings.accepts(source) && settings.remoteModel && grantedSources?.contains(RecognitionSource.Notification) == true
}

/**
 * The bridge from payment notifications to the ledger. classify reads a notification with the
 * templates; commit and commitModelProposal queue the transaction as a draft for review (through
 * LedgerIntake.ingest, which refuses the same transaction twice), and post it at once when an
 * enabled learned rule approved for auto-posting matches.
 */
object TrustedNotificationIntake {
    /**
     * Unknown keys are skipped, so a templates file may carry fields NotificationTemplate lacks.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Only these two packages get labels, and the labels equal AutoSettings' default sources.
     */
    private val sourceLabels = mapOf("com.tencent.mm" to "微信", "com.eg.android.AlipayGphone" to "支付宝")
    /**
     * One cached pair of raw templates JSON and its parse; volatile so other threads see the
     * latest pair.
     */
    @Volatile private var parsedTemplates: Pair<String, List<NotificationTemplate>>? = null

    /** The source label of a package, the package name itself for apps without one. */
    fun source(packageName: String): String = sourceLabels[packageName] ?: packageName

    /**
     * Lowercase hex SHA-256 of package and text joined by a newline, 64 characters. It becomes the
     * external id, and with it the ledger fingerprint, so the same text from the same app is seen
     * as the same transaction.
     */
    fun digestOf(packageName: String, text: String): String = MessageDigest.getInstance("SHA-256")
        .digest("$packageName\n$text".toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Reads one notification without touching book. It returns Settled when the source is off, no
     * template fits, or no positive amount is read; otherwise it returns Ready with the parsed
     * draft and a Pending result.
     */
    @Suppress("UNUSED_PARAMETER")
    fun classify(
        book: LedgerBook,
        settings: AutoSettings,
        packageName: String,
        title: String,
        contentParts: List<String>,
        postedAt: Long,
        templatesJson: String,
        notificationKey: String,
        revision: Long,
        observationId: String,
    ): NotificationDecision {
        val source = source(packageName)
        // body leaves out the title while text puts it first; text_contains tests only body, but
        // the amount and counterparty patterns run on text. E.g. title "A" with parts ["B", "B", "
        // "] gives body "B" and text "A\nB".
        val body = contentParts.filter { it.isNotBlank() }.distinct().joinToString("\n")
        val text = (listOf(title) + contentParts).filter { it.isNotBlank() }.distinct().joinToString("\n")
        fun settled(message: String, disposition: NotificationListDisposition, code: String) =
            NotificationDecision.Settled(source, postedAt, text, IntakeResult(source, postedAt, message, disposition, code))
        // Checked before the templates are parsed, so an off source never needs them.
        if (!settings.accepts(source)) return settled("已停用", NotificationListDisposition.Hidden, "SOURCE_DISABLED")
        // The first template in file order that lists the package wins; an empty title_contains or
        // text_contains list matches anything.
        val template = templates(templatesJson).firstOrNull { t ->
            packageName in t.packages &&
                (t.title_contains.isEmpty() || t.title_contains.any { it in title }) &&
                (t.text_contains.isEmpty() || t.text_contains.any { it in body })
        } ?: return settled("未匹配支付通知模板", NotificationListDisposition.Actionable, "NO_TEMPLATE")
        // Group 1 of the first pattern that captures it is read with commas removed, so "1,234.50"
        // gives 1234.50; zero or negative settles as NO_AMOUNT.
        val amount = template.amount_patterns.firstNotNullOfOrNull { Regex(it).find(text)?.groupValues?.getOrNull(1) }
            ?.replace(",", "")?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
            ?: return settled("未读出金额", NotificationListDisposition.Actionable, "NO_AMOUNT")
        // A blank capture moves on to the next pattern; no capture leaves counterparty null.
        val counterparty = template.counterparty_patterns.firstNotNullOfOrNull { pattern ->
            Regex(pattern).find(text)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
        }
        // Currency is always CNY and the time is postedAt as an ISO instant; a blank title gives
        // no description.
        val parsed = QuickDraft(
            occurred_at = Instant.ofEpochMilli(postedAt).toString(),
            transaction_type = template.direction,
            amount = amount.toPlainString(),
            currency = "CNY",
            counterparty = counterparty,
            category = template.category,
            description = title.ifBlank { null },
            external_id = "notification:" + digestOf(packageName, text),
        )
        // No draftId yet; commit adds one once the draft exists.
        val pending = IntakeResult(source, postedAt, "已进入待核对", NotificationListDisposition.Pending, "PENDING_REVIEW")
        return NotificationDecision.Ready(source, postedAt, text, parsed, pending)
    }

    /** Books a Ready decision: posted when an auto-post rule matches and the entry is complete, else a draft. */
    fun commit(book: LedgerBook, settings: AutoSettings, decision: NotificationDecision.Ready, rules: List<TemplateProposal>): IntakeResult {
        // Settings can change between classify and commit, so the switch is checked again.
        if (!settings.accepts(decision.source)) return disabled(decision.pending)
        // A rule must share the source as scopeKey and every clause must hold; a rule without
        // clauses matches every notification of its source.
        val rule = rules.firstOrNull { rule ->
            rule.draft.scopeKey == decision.source && rule.draft.clauses.all { holds(it, decision.parsed, decision.text) }
        }
        // A category read by the template wins; the rule's category only fills a missing one.
        val draft = decision.parsed.copy(category = decision.parsed.category ?: rule?.draft?.category)
        // Null means the transaction is already a live draft or entry; the result is Hidden and
        // links to no draft.
        val created = ingest(book, draft, decision.source) ?: return duplicate(decision.pending)
        // The draft is written before confirmDraft; if confirming throws, it stays pending and the
        // result stays Pending with its draftId.
        if (rule?.state?.mayAutoPost == true && runCatching { book.confirmDraft(created) }.isSuccess) {
            return decision.pending.copy(message = "已自动入账", disposition = NotificationListDisposition.Posted, reasonCode = "AUTO_POSTED", draftId = created)
        }
        return decision.pending.copy(draftId = created)
    }

    /** Queues a model's candidate for review; it is never posted at once. */
    fun commitModelProposal(book: LedgerBook, settings: AutoSettings, proposal: ModelProposal, ruleResult: IntakeResult): IntakeResult {
        // Settings can change after the rules ran, so the switch is checked again here.
        if (!settings.accepts(proposal.source)) return disabled(ruleResult)
        // " 1,234.5 " becomes 1234.5; unreadable, zero or negative amounts and Foreign currency
        // write nothing and only extend the rules' message.
        val amount = proposal.amount.replace(",", "").trim().toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
        if (amount == null || proposal.currency == RecognitionCandidateCurrency.Foreign) {
            return ruleResult.copy(message = "${ruleResult.message}（模型候选不是人民币收支，未写入）")
        }
        // No category is set; the conflicts, joined by "；", become the description, or null when
        // there are none.
        val draft = QuickDraft(
            occurred_at = Instant.ofEpochMilli(proposal.at).toString(),
            transaction_type = proposal.direction,
            amount = amount.toPlainString(),
            currency = "CNY",
            counterparty = proposal.counterparty,
            description = proposal.conflicts.joinToString("；").ifEmpty { null },
            external_id = "notification:${proposal.digest}",
        )
        // A duplicate returns the rules' result as Hidden DUPLICATE.
        val created = ingest(book, draft, proposal.source) ?: return duplicate(ruleResult)
        return ruleResult.copy(
            message = "已进入待核对（模型候选）",
            disposition = NotificationListDisposition.Pending,
            reasonCode = "PENDING_REVIEW_MODEL",
            draftId = created,
        )
    }

    /** The candidate a category task classifies: the draft's own fields. */
    fun classifyTarget(draftId: String, input: DraftInput): RecognitionCandidate {
        // The direction is the TransactionDirection whose name equals transactionType in any case,
        // else Unknown; success is assumed, since the draft exists.
        val fields = RecognitionFields(
            amount = input.amount.toPlainString(),
            currency = input.currency,
            direction = TransactionDirection.entries.firstOrNull { it.name.equals(input.transactionType, ignoreCase = true) }
                ?: TransactionDirection.Unknown,
            counterparty = input.counterparty,
            transactionSucceeded = true,
        )
        // The id is "draft:" plus draftId, given as a Financial verdict at the Rules stage.
        return RecognitionCandidate(
            "draft:$draftId",
            RecognitionResult(RecognitionVerdict.Financial, fields, stage = RecognitionStage.Rules),
            providedFieldsOf(fields),
        )
    }

    /**
     * Null for unknown, confirmed or rejected drafts.
     */
    fun classificationSnapshot(book: LedgerBook, draftId: String): DraftClassificationSnapshot? =
        book.drafts[draftId]?.takeIf { it.status == "pending" }?.let { DraftClassificationSnapshot(draftId, it.input) }

    /**
     * Writes category onto a pending draft that has none, when it is in vocabulary and the draft is
     * as the caller saw it: equal to expectedRevision, or else with expectedCounterparty and
     * expectedAmount (plain, trailing zeros stripped). False, and nothing written, otherwise.
     */
    fun applyModelCategory(
        book: LedgerBook,
        draftId: String,
        category: String,
        vocabulary: Set<String>,
        expectedCounterparty: String? = null,
        expectedAmount: String? = null,
        expectedRevision: DraftClassificationSnapshot? = null,
    ): Boolean {
        // A draft that has left pending since it was read is not written.
        val snapshot = classificationSnapshot(book, draftId) ?: return false
        val input = snapshot.input
        // With a snapshot the whole DraftInput must be equal; otherwise counterparty must match
        // and amounts compare without trailing zeros, so 32.00 must be given as "32" and 32.50 as
        // "32.5".
        val unchanged = if (expectedRevision != null) {
            snapshot == expectedRevision
        } else {
            input.counterparty == expectedCounterparty && input.amount.stripTrailingZeros().toPlainString() == expectedAmount
        }
        // A non-blank category is never overwritten, and the category must be in vocabulary
        // exactly.
        if (!unchanged || category !in vocabulary || !input.category.isNullOrBlank()) return false
        // Only category changes; every other field keeps the value that was checked.
        book.updateDraft(draftId, input.copy(category = category))
        return true
    }

    private fun ingest(book: LedgerBook, draft: QuickDraft, source: String): String? {
        // The account follows direction, currency and source, so each source books to its own
        // default account.
        val accountId = book.defaultSourceAccountId(draft.transaction_type, draft.currency, source)
        return LedgerIntake.ingest(book, draft, source, accountId)?.id
    }

    /**
     * draftId is cleared so the list links to no draft.
     */
    private fun disabled(result: IntakeResult) =
        result.copy(message = "已停用", disposition = NotificationListDisposition.Hidden, reasonCode = "SOURCE_DISABLED", draftId = null)

    /**
     * draftId is cleared; the draft or entry already booked stays as it is.
     */
    private fun duplicate(result: IntakeResult) =
        result.copy(message = "重复通知，未重复记账", disposition = NotificationListDisposition.Hidden, reasonCode = "DUPLICATE", draftId = null)

    private fun holds(clause: TemplateProposalClause, parsed: QuickDraft, text: String): Boolean = when (clause.clause) {
        // Tested on the full text, title included.
        TemplateClause.Contains -> clause.expected in text
        // compareTo makes 32 equal 32.00; an unparseable expected value or amount fails the
        // clause.
        TemplateClause.AmountEquals ->
            clause.expected.toBigDecimalOrNull()?.let { parsed.amount.toBigDecimalOrNull()?.compareTo(it) == 0 } == true
        // Only the parsed counterparty is trimmed.
        TemplateClause.CounterpartyEquals -> parsed.counterparty?.trim() == clause.expected
        // Exact, case-sensitive match.
        TemplateClause.DirectionIs -> parsed.transaction_type == clause.expected
    }

    /**
     * Reuses the parse while raw is unchanged; new JSON replaces the cache, and malformed JSON
     * throws out of classify.
     */
    private fun templates(raw: String): List<NotificationTemplate> {
        parsedTemplates?.takeIf { it.first == raw }?.let { return it.second }
        return json.decodeFromString(NotificationTemplatesFile.serializer(), raw).templates.also { parsedTemplates = raw to it }
    }
}
