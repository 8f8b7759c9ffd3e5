package com.melvovan.privatefinance

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvovan.privatefinance.ledger.AccountSnapshot
import com.melvovan.privatefinance.ledger.BookkeepingCatalog
import com.melvovan.privatefinance.ledger.reconcileAccount
import com.melvovan.privatefinance.notify.TrustedNotificationIntake
import com.melvovan.privatefinance.recognition.android.ConfirmedRecordSource
import com.melvovan.privatefinance.recognition.android.TemplateAction
import com.melvovan.privatefinance.recognition.core.CategorySuggestion
import com.melvovan.privatefinance.recognition.core.TemplateProposal
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private val services: AppServices
    private val feedback = UiFeedbackState()

    private val navigationRequest = mutableStateOf<String?>(null)

    internal val templateProposals: MutableState<List<TemplateProposal>> = mutableStateOf(emptyList())

    /** 新建或改名资金账户；填写了余额时按该余额对账，调整分录可撤销。 */
    internal fun saveAccount(id: String?, name: String, liability: Boolean, balance: String, done: () -> Unit) {
        val clean = name.trim()
        if (clean.isBlank() || clean.length > 40) {
            postMessage("账户名称需为 1–40 个字符")
            return
        }
        // 这些名称留给收支分类账户使用
        if (clean == "期初权益" || clean.startsWith("支出:") || clean.startsWith("收入:")) {
            postMessage("该名称用于收支分类，请换一个资金账户名称")
            return
        }
        val target = balance.takeIf { it.isNotBlank() }?.toBigDecimalOrNull()
        // Blank balance means rename or create only. Non-blank input must parse, keep at most two
        // decimals and stay under 10^12 in absolute value, so "12.345" is rejected.
        if (balance.isNotBlank() && (target == null || target.scale() > 2 || target.abs() >= BigDecimal("1000000000000"))) {
            postMessage("请输入有效余额，最多两位小数")
            return
        }
        runTask("账户已保存") {
            services.ledger.withBook {
                // The name check and the write share one withBook block. The account's own id is
                // excluded, so saving it under its current name is allowed.
                require(accounts.values.none { it.id != id && it.name == clean }) { "已有同名账户" }
                // getValue throws if the id is not in the book, which aborts the task before any
                // write.
                val old = id?.let { accounts.getValue(it) }
                // Renaming keeps the existing kind; the liability flag only affects new accounts.
                val account = old?.copy(name = clean)
                    ?: AccountSnapshot(UUID.randomUUID().toString(), clean, if (liability) "liability" else "asset", "CNY")
                upsertAccount(account)
                if (target != null) {
                    // 负债账户的余额按负数记入总账
                    val adjustment = reconcileAccount(
                        account.id,
                        if (account.kind == "liability") target.negate() else target,
                        System.currentTimeMillis()
                    )
                    // A null adjustment means no entry was posted, so no undo is offered.
                    if (adjustment != null) {
                        feedback.postMessage("余额已核对，未计入收支") { revokeLocalEntry(adjustment) }
                    }
                }
            }
            // Reached only when withBook returns; a failed require skips it.
            done()
        }
    }

    internal fun accountBalance(id: String): String = services.ledger.peek {
        val snapshot = accounts[id]
        // Liabilities are stored negative and shown positive, e.g. a native -500 displays as
        // "500.00".
        val balance = if (snapshot?.kind == "liability") nativeBalance(id).negate() else nativeBalance(id)
        // HALF_EVEN rounds 1.005 to "1.00" and 1.015 to "1.02".
        balance.setScale(2, RoundingMode.HALF_EVEN).toPlainString()
    }

    internal fun navigate(route: String) { navigationRequest.value = route }

    internal fun refreshTemplateProposals() {
        // Any failure shows an empty list rather than stale proposals.
        templateProposals.value = runCatching {
            services.templates.proposals(services.ledger.peek { this })
        }.getOrElse { emptyList() }
    }

    internal fun setTemplateEnabled(ruleId: String, enabled: Boolean) {
        services.templates.decide(services.ledger.peek { this }, ruleId, if (enabled) TemplateAction.Enable else TemplateAction.Disable)
        refreshTemplateProposals()
    }

    internal fun setTemplateAutoPost(ruleId: String, approved: Boolean) {
        services.templates.decide(services.ledger.peek { this }, ruleId, if (approved) TemplateAction.ApproveAutoPost else TemplateAction.RevokeAutoPost)
        refreshTemplateProposals()
    }

    /** 给未分类草稿补分类：先按同商户历史在本地补全，没有本地建议时交给模型识别。 */
    internal fun completeDraftCategory(draftId: String) {
        // Local-first
        val draft = services.ledger.peek {
            val d = drafts[draftId]?.input ?: return@peek null
            if (!d.category.isNullOrBlank()) return@peek null
            // Expense account names lose their prefix and are merged with the catalog; toSet
            // removes duplicates.
            val cats = (accounts.values.filter { it.kind == "expense" }.map { it.name.removePrefix("支出:") } + BookkeepingCatalog.expenseCategories).filter { it.isNotBlank() }.toSet()
            val counterparty = d.counterparty
            CategorySuggestion.forCounterparty(counterparty, ConfirmedRecordSource.from(this), cats)?.let { suggestion ->
                Triple(suggestion, cats, TrustedNotificationIntake.classificationSnapshot(this, draftId)!!)
            }
        }
        if (draft != null) {
            val (suggestion, cats, snap) = draft
            // The write only happens if the draft still matches the revision read above; otherwise
            // ok is false.
            val ok = services.ledger.withBook { TrustedNotificationIntake.applyModelCategory(this, draftId, suggestion, cats, expectedRevision = snap) }
            postMessage(if (ok) "已按同商户历史补全分类：$suggestion" else "草稿已变化，分类未写入，请重新核对")
            refreshLedger()
            return
        }
        // Model path
        val snap = services.ledger.peek {
            val d = drafts[draftId]?.input ?: return@peek null
            if (!d.category.isNullOrBlank()) return@peek null
            val cats = (accounts.values.filter { it.kind == "expense" }.map { it.name.removePrefix("支出:") } + BookkeepingCatalog.expenseCategories).filter { it.isNotBlank() }.toSet()
            val draftSnap = TrustedNotificationIntake.classificationSnapshot(this, draftId) ?: return@peek null
            DraftCategoryTaskSnapshot(
                draftId = draftId,
                draft = draftSnap,
                categories = cats,
                source = sourceForDraft(d)
            )
        }
        if (snap == null) { postMessage("没有可用的分类建议"); return }
        // Settings are captured now, so the launched request uses values from the moment of the
        // tap.
        val requestSnapshot = snap.copy(settings = remoteSettings.snapshot(), autoSettings = services.autoSettings.state.value)
        val (_, draftSnapshot, categories, source, settings, _) = requestSnapshot
        val input = draftSnapshot.input
        if (categories.isEmpty()) { postMessage("没有可用的分类建议"); return }
        postMessage("正在通过模型识别分类…")
        viewModelScope.launch { draftCategoryCompletion(draftId, input, source, settings, categories, draftSnapshot) }
    }
}
