/*
 * Shows learned rule proposals as a scrollable list in which tapping a row switches whether that
 * rule takes part in recognition. A second list, holding only the participating rules, lets the
 * user switch auto-posting for each one. TemplateLearningPane connects the screen to the view
 * model: it requests a refresh once, passes in the current proposals and forwards both toggles
 * keyed by ruleId. summaryOf builds each candidate's caption, and label supplies the clause names.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvovan.privatefinance.MainViewModel
import com.melvovan.privatefinance.recognition.core.TemplateClause
import com.melvovan.privatefinance.recognition.core.TemplateProposal

@Composable
fun TemplateLearningScreen(
    proposals: List<TemplateProposal>,
    onToggleEnabled: (ruleId: String, enabled: Boolean) -> Unit,
    onToggleAutoPost: (ruleId: String, enabled: Boolean) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        FinanceText("规则候选", Modifier.padding(horizontal = 4.dp), MaterialTheme.typography.labelLarge, MaterialTheme.colorScheme.onSurfaceVariant)
        if (proposals.isEmpty()) {
            // With no proposals an empty group is still drawn, so the section frame stays visible.
            FinanceGroup(Modifier.fillMaxWidth()) { }
        } else FinanceGroup(Modifier.fillMaxWidth()) {
            proposals.forEachIndexed { index, proposal ->
                val enabled = proposal.state.participatesInRules
                // A null category falls back to candidateId here, while the auto-post list below
                // falls back to ruleId.
                FinanceListRow(
                    title = proposal.draft.category ?: proposal.draft.candidateId,
                    modifier = Modifier.clickable { onToggleEnabled(proposal.state.ruleId, !enabled) },
                    leadingText = summaryOf(proposal),
                    trailingText = if (enabled) "已启用" else "未启用",
                    divider = index > 0,
                )
            }
        }
        // The list keeps the original order; when no rule participates, the whole auto-post
        // section and its heading are skipped.
        val enabledProposals = proposals.filter { it.state.participatesInRules }
        if (enabledProposals.isNotEmpty()) {
            FinanceText("自动入账", Modifier.padding(horizontal = 4.dp), MaterialTheme.typography.labelLarge, MaterialTheme.colorScheme.onSurfaceVariant)
            FinanceGroup(Modifier.fillMaxWidth()) {
                enabledProposals.forEachIndexed { index, proposal ->
                    val approved = proposal.state.mayAutoPost
                    // divider is false only for the first row; dangerAction marks rows whose
                    // auto-posting is currently approved.
                    FinanceListRow(
                        title = proposal.draft.category ?: proposal.state.ruleId,
                        modifier = Modifier.clickable { onToggleAutoPost(proposal.state.ruleId, !approved) },
                        leadingText = if (approved) "命中后可直接入账" else "命中后仍进入待核对",
                        trailingText = if (approved) "已批准" else "未批准",
                        divider = index > 0,
                        dangerAction = approved,
                    )
                }
            }
        }
        FinanceText(
            "候选规则只会在你确认后参与识别；自动入账是另一道单独的开关，随时可以撤销。",
            Modifier.padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

private fun summaryOf(proposal: TemplateProposal): String {
    // For example, a Contains clause expecting "x" and an AmountEquals clause expecting 12 give
    // the label and value of each, joined by the separator.
    val clauses = proposal.draft.clauses.joinToString("、") { "${label(it.clause)}${it.expected}" }
    val evidence = "正例 ${proposal.evidence.independentPositives} · 反例 ${proposal.evidence.negatives}"
    // If the proposal is not offerable, its reason() text takes the verdict's place.
    val verdict = if (proposal.isOfferable) "可批准" else proposal.reason()
    return "$clauses · $evidence · $verdict"
}

/**
 * The when has no else branch, so it must cover every TemplateClause case; a new case needs its
 * own label here.
 */
private fun label(clause: TemplateClause): String = when (clause) {
    TemplateClause.Contains -> "正文包含"
    TemplateClause.AmountEquals -> "金额等于"
    TemplateClause.CounterpartyEquals -> "商户等于"
    TemplateClause.DirectionIs -> "方向为"
}

@Composable
fun TemplateLearningPane(viewModel: MainViewModel) {
    // Keyed on Unit, the refresh runs once each time the pane enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refreshTemplateProposals() }
    TemplateLearningScreen(
        proposals = viewModel.templateProposals.value,
        onToggleEnabled = viewModel::setTemplateEnabled,
        onToggleAutoPost = viewModel::setTemplateAutoPost,
    )
}
