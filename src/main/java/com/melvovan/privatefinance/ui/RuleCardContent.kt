/*
 * Renders one learned recognition rule as status text plus action buttons, and forwards every
 * action to the view model by rule id. Which buttons appear depends on the rule's lifecycle and on
 * whether a replay sample is loaded. The edit form's draft values live in states owned by the
 * caller. The single editingRuleId value holds at most one rule id, so the form opens only on the
 * card whose id matches it.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melvovan.privatefinance.MainViewModel
import com.melvovan.privatefinance.recognition.core.LearnedRule
import com.melvovan.privatefinance.recognition.core.LearnedRuleLifecycle
import com.melvovan.privatefinance.recognition.core.LearningManagement

@Composable
internal fun ColumnScope.RuleCardContent(
    rule: LearnedRule,
    state: MainViewModel.RecognitionReplayUi,
    vm: MainViewModel,
    editingRuleId: MutableState<String?>,
    editRequiredAnchors: MutableState<String>,
    editAmountAnchor: MutableState<String>,
    editDirectionAnchor: MutableState<String>,
    editSuccessAnchor: MutableState<String>,
    editForbiddenAnchors: MutableState<String>,
) {
    FinanceText("${rule.lifecycle.label()} · ${rule.definition.source.label()} · v${rule.version}")
    FinanceText(
        "金额锚点：${rule.definition.amountAnchor}\n" +
            "方向/成功：${rule.definition.directionAnchor}\n" +
            "影子正例 ${rule.positiveSampleIds.size}/${LearningManagement.REQUIRED_POSITIVES} · 反例 ${rule.negativeSampleIds.size}/${LearningManagement.REQUIRED_NEGATIVES} · 失败 ${rule.failedSampleIds.size} · 命中 ${rule.hitCount}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The pause line appears only when pauseReason is non-null, so a rule that has never been
    // paused shows nothing here.
    rule.pauseReason?.let { reason ->
        FinanceText("暂停原因：$reason", color = MaterialTheme.colorScheme.error)
    }
    // Review buttons need a loaded replay input with non-blank recognized text, and the rule must
    // be Candidate or Shadow. For example, an Enabled rule with a loaded replay still shows no
    // review buttons.
    if (state.input != null && state.recognizedText.isNotBlank() &&
        rule.lifecycle in setOf(LearnedRuleLifecycle.Candidate, LearnedRuleLifecycle.Shadow)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons use weight(1f), so they split the row width evenly, and each labels the
            // current replay sample for this rule only.
            FinanceButton({ vm.reviewCurrentReplay(rule.id, true) }, Modifier.weight(1f), primary = false, compact = true, label = "本样本为正例")
            FinanceButton({ vm.reviewCurrentReplay(rule.id, false) }, Modifier.weight(1f), primary = false, compact = true, label = "本样本为反例")
        }
    }
    if (rule.lifecycle == LearnedRuleLifecycle.ReadyToEnable) {
        FinanceButton({ vm.enableLearnedRule(rule.id) }, label = "启用（仅待核对）")
    }
    if (rule.lifecycle == LearnedRuleLifecycle.Enabled) {
        FinanceButton({ vm.pauseLearnedRule(rule.id) }, primary = false, label = "暂停")
    }
    // Revoke appears for every lifecycle except Revoked, so an Enabled rule shows both Pause and
    // Revoke.
    if (rule.lifecycle != LearnedRuleLifecycle.Revoked) {
        FinanceButton({ vm.revokeLearnedRule(rule.id) }, primary = false, label = "撤销")
    }
    FinanceButton(
        { // 展开 / 收起编辑表单，预填当前值
            // The prefill steps below run on every click, including the click that closes the
            // form. Closing therefore also overwrites any unsaved typing with the stored
            // definition.
            editingRuleId.value = if (editingRuleId.value == rule.id) null else rule.id
            // List anchors are joined with "、" for display. Splitting the edited text back into a
            // list is left to editLearnedRule, which receives the raw strings.
            editRequiredAnchors.value = rule.definition.requiredAnchors.joinToString("、")
            editAmountAnchor.value = rule.definition.amountAnchor
            editDirectionAnchor.value = rule.definition.directionAnchor
            editSuccessAnchor.value = rule.definition.successAnchor
            editForbiddenAnchors.value = rule.definition.forbiddenAnchors.joinToString("、")
        },
        primary = false,
        label = if (editingRuleId.value == rule.id) "取消编辑" else "编辑规则",
    )
    if (editingRuleId.value == rule.id) {
        FinanceText("编辑后规则会回到候选状态，必须重新完成影子验证。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        FinanceField(
            editRequiredAnchors.value,
            { editRequiredAnchors.value = it },
            "必要锚点（顿号或逗号分隔）",
        )
        FinanceField(
            editAmountAnchor.value,
            { editAmountAnchor.value = it },
            "金额锚点",
        )
        FinanceField(
            editDirectionAnchor.value,
            { editDirectionAnchor.value = it },
            "方向锚点",
        )
        FinanceField(
            editSuccessAnchor.value,
            { editSuccessAnchor.value = it },
            "成功锚点",
        )
        FinanceField(
            editForbiddenAnchors.value,
            { editForbiddenAnchors.value = it },
            "禁止锚点（顿号或逗号分隔）",
        )
        FinanceButton(
            {
                vm.editLearnedRule(
                    rule.id,
                    editRequiredAnchors.value,
                    editAmountAnchor.value,
                    editDirectionAnchor.value,
                    editSuccessAnchor.value,
                    editForbiddenAnchors.value,
                )
                // This clears editingRuleId right after submitting, which closes the form. The
                // draft states keep their values until the next open prefills them again.
                editingRuleId.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = "保存规则",
        )
    }
    // Delete is shown for every lifecycle, Revoked included. Nothing in this code asks for
    // confirmation before it calls deleteLearnedRule.
    FinanceButton({ vm.deleteLearnedRule(rule.id) }, primary = false, label = "删除")
}
