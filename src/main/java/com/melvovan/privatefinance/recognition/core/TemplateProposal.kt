package com.melvovan.privatefinance.recognition.core

/** The kind of clause in a template-rule proposal; names match RuleClauseDto.clause. */
enum class TemplateClause { Contains, AmountEquals, CounterpartyEquals, DirectionIs }

data class TemplateProposalClause(val clause: TemplateClause, val expected: String)

data class TemplateDraft(
    val candidateId: String,
    val category: String?,
    val clauses: List<TemplateProposalClause>,
    val scopeKey: String = "legacy",
)

/** The user's decisions on a proposal: taking part in recognition and, separately, auto-posting. */
data class TemplateRuleState(
    val ruleId: String,
    val participatesInRules: Boolean = false,
    val mayAutoPost: Boolean = false,
    val needsReview: Boolean = false,
    val version: Int = 0,
)

/** Confirmed records that agree with the draft (counted once per distinct record) and that contradict it. */
data class TemplateEvidence(val independentPositives: Int, val negatives: Int)

/** A posting template mined from confirmed records, offered to the user for approval. */
data class TemplateProposal(
    val state: TemplateRuleState,
    val draft: TemplateDraft,
    val evidence: TemplateEvidence,
) {
    /** Offerable with enough independent positives, no negative, at least one clause and nothing to review. */
    val isOfferable: Boolean
        get() = draft.clauses.isNotEmpty() && evidence.independentPositives >= MIN_POSITIVES &&
            evidence.negatives == 0 && !state.needsReview

    fun reason(): String = when {
        draft.clauses.isEmpty() -> "没有可用条件"
        state.needsReview -> "规则变化后需要复核"
        evidence.negatives > 0 -> "有 ${evidence.negatives} 条反例"
        evidence.independentPositives < MIN_POSITIVES -> "正例不足（${evidence.independentPositives}/$MIN_POSITIVES）"
        else -> "可批准"
    }

    companion object {
        const val MIN_POSITIVES = 3
    }
}
