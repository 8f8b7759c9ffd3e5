/*
 * Derives template proposals from the ledger each time they are asked for, rather than storing
 * them. It groups confirmed entries by source, trimmed counterparty and transaction type. Only the
 * user's decisions per rule id are persisted, as a JSON list of rule states. `proposals` joins the
 * freshly mined templates with those states. `decide` re-mines before accepting a decision.
 * `applyRuleFeedback` re-mines after ledger changes and flags enabled rules whose mined template
 * no longer matches what was approved.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.recognition.core.TemplateClause
import com.melvovan.privatefinance.recognition.core.TemplateDraft
import com.melvovan.privatefinance.recognition.core.TemplateEvidence
import com.melvovan.privatefinance.recognition.core.TemplateProposal
import com.melvovan.privatefinance.recognition.core.TemplateProposalClause
import com.melvovan.privatefinance.recognition.core.TemplateRuleState
import com.melvovan.privatefinance.security.SecureSettings
import java.security.MessageDigest
import kotlinx.serialization.builtins.ListSerializer

/** The user's decision on a template proposal. */
enum class TemplateAction { Enable, Disable, ApproveAutoPost, RevokeAutoPost }

/**
 * Mines posting templates from the records the user confirmed (entries posted from a reviewed
 * draft), one per notification source, counterparty and transaction type, and keeps the user's
 * decisions as RuleStateDto JSON. A rule takes part in recognition only once the user enabled it;
 * auto-posting is a second, separate approval.
 */
class TemplateLearningService(private val settings: SecureSettings) {
    private val serializer = ListSerializer(RuleStateDto.serializer())

    /**
     * Holds one mined template: `samples` are the distinct fingerprints of entries agreeing with
     * the majority category, and `negatives` counts disagreeing entries plus rejected drafts for
     * the same key.
     */
    private class Mined(val ruleId: String, val draft: TemplateDraft, val samples: List<String>, val negatives: Int)

    @Synchronized
    fun proposals(book: LedgerBook): List<TemplateProposal> {
        // Stored states whose rule is no longer mined are kept on disk but produce no proposal.
        val stored = load().associateBy { it.ruleId }
        return mine(book).map { mined ->
            val state = stored[mined.ruleId]
            // A rule with no stored state is shown disabled, not auto-posting, not under review,
            // at version 0.
            TemplateProposal(
                TemplateRuleState(
                    mined.ruleId,
                    participatesInRules = state?.enabled == true,
                    mayAutoPost = state?.autoPostApproved == true,
                    needsReview = state?.needsReview == true,
                    version = state?.version ?: 0,
                ),
                mined.draft,
                TemplateEvidence(mined.samples.size, mined.negatives),
            )
        }
    }

    /** The rules the user enabled and that need no review; what notification intake matches against. */
    fun activeRules(book: LedgerBook): List<TemplateProposal> =
        proposals(book).filter { it.state.participatesInRules && !it.state.needsReview }

    /**
     * Applies the user's decision; false when the rule is unknown or the decision is not allowed:
     * enabling needs enough evidence and no counter-example, auto-posting an enabled, reviewed rule.
     */
    @Synchronized
    fun decide(book: LedgerBook, ruleId: String, action: TemplateAction): Boolean {
        // A rule can be decided only while the current ledger still yields it.
        val mined = mine(book).firstOrNull { it.ruleId == ruleId } ?: return false
        val states = load()
        val current = states.firstOrNull { it.ruleId == ruleId } ?: RuleStateDto(ruleId)
        val draft = mined.draft.toDto()
        val next = when (action) {
            TemplateAction.Enable -> {
                // Needs at least one clause, no counter-example and at least `MIN_POSITIVES`
                // distinct agreeing samples. Failing any of these changes nothing.
                if (mined.draft.clauses.isEmpty() || mined.negatives > 0 || mined.samples.size < TemplateProposal.MIN_POSITIVES) return false
                // Enabling also clears a pending review. The version rises only when the newly
                // mined draft differs from the stored one, so re-enabling an unchanged rule keeps
                // its version.
                current.copy(
                    enabled = true,
                    needsReview = false,
                    version = if (current.draft == draft) current.version else current.version + 1,
                    draft = draft,
                    sampleKeys = mined.samples,
                )
            }
            TemplateAction.Disable -> current.copy(enabled = false)
            TemplateAction.ApproveAutoPost -> {
                // Auto-posting can be approved only on a rule that is enabled and not awaiting
                // review.
                if (!current.enabled || current.needsReview) return false
                current.copy(autoPostApproved = true)
            }
            TemplateAction.RevokeAutoPost -> current.copy(autoPostApproved = false)
        }
        // Replaces the rule's row, moving it to the end of the stored list.
        save(states.filterNot { it.ruleId == ruleId } + next)
        return true
    }

    /**
     * After the ledger changed: an enabled rule whose confirmed records now give another template,
     * a counter-example or nothing at all is set aside for review and loses auto-posting.
     */
    @Synchronized
    fun applyRuleFeedback(book: LedgerBook) {
        // Compares each stored rule with the template mined from the current ledger.
        val mined = mine(book).associateBy { it.ruleId }
        val states = load()
        val next = states.map { state ->
            val current = mined[state.ruleId]
            // Counts as changed when the rule is no longer mined, has gained a counter-example, or
            // mines a different draft than the one stored at enabling.
            val changed = current == null || current.negatives > 0 || current.draft.toDto() != state.draft
            // Only enabled rules not already under review are flagged, and flagging always revokes
            // auto-posting.
            if (state.enabled && !state.needsReview && changed) state.copy(needsReview = true, autoPostApproved = false) else state
        }
        // Writes only when some state actually changed.
        if (next != states) save(next)
    }

    private fun mine(book: LedgerBook): List<Mined> {
        // Confirmed means active entries posted from a draft and carrying a non-blank
        // counterparty; the `!!` below relies on this filter.
        val confirmed = book.activeEntries().filter { it.draftId != null && !it.input.counterparty.isNullOrBlank() }
        val rejected = book.drafts.values.filter { it.status == "rejected" && !it.input.counterparty.isNullOrBlank() }
        // Rejected drafts use the same key, so they count against the matching template.
        val rejectedByKey = rejected.groupingBy { key(it.source, it.input.counterparty!!, it.input.transactionType) }.eachCount()
        // Counterparties are trimmed in the key, so "Shop" and "Shop " fall into one template.
        // Templates come back ordered by sample count, largest first.
        return confirmed.groupBy { key(it.source, it.input.counterparty!!, it.input.transactionType) }.map { (key, entries) ->
            val (source, counterparty, type) = key
            // The majority category across the group. On a tie, the category met first in the
            // entries wins. It is null when no entry has one.
            val category = entries.mapNotNull { it.input.category?.takeIf(String::isNotBlank) }
                .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
            // With a null category, the entries without a category are the agreeing ones.
            val agreeing = entries.filter { it.input.category?.takeIf(String::isNotBlank) == category }
            // The rule id is "tpl-" plus the first 16 hex digits of a SHA-256 over source,
            // counterparty and type. Negatives worked example: 5 entries, 4 "Food" and 1 "Travel",
            // plus 2 rejected drafts, give 3 negatives, which blocks enabling.
            Mined(
                ruleId = "tpl-" + sha256("$source\u0000$counterparty\u0000$type").take(16),
                draft = TemplateDraft(
                    candidateId = "$source·$counterparty",
                    category = category,
                    clauses = listOf(
                        TemplateProposalClause(TemplateClause.CounterpartyEquals, counterparty),
                        TemplateProposalClause(TemplateClause.DirectionIs, type),
                    ),
                    scopeKey = source,
                ),
                samples = agreeing.map { it.fingerprint }.distinct(),
                negatives = entries.size - agreeing.size + (rejectedByKey[key] ?: 0),
            )
        }.sortedByDescending { it.samples.size }
    }

    private fun key(source: String, counterparty: String, type: String) = Triple(source, counterparty.trim(), type)

    /**
     * A missing or undecodable value gives an empty list, which makes every rule look undecided.
     */
    private fun load(): List<RuleStateDto> =
        settings.get(KEY)?.let { raw -> runCatching { learningJson.decodeFromString(serializer, raw) }.getOrNull() }.orEmpty()

    private fun save(states: List<RuleStateDto>) = settings.put(KEY, learningJson.encodeToString(serializer, states))

    companion object {
        const val KEY = "recognition_template_rules_v1"

        private fun sha256(text: String) =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

/**
 * Used to compare drafts by value when bumping versions and detecting changed rules.
 */
private fun TemplateDraft.toDto() = RuleDraftDto(candidateId, category, clauses.map { RuleClauseDto(it.clause.name, it.expected) }, scopeKey)
