package com.melvovan.privatefinance

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.ledger.LedgerUi
import java.math.BigDecimal

class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    internal lateinit var services: AppServices

    internal lateinit var feedback: UiFeedbackState

    private var editorEntryId: String? = null
    private var editorDraftId: String? = null
    private var editorIsCapture = false

    private lateinit var editorInput: MutableState<DraftInput?>

    internal fun beginEdit(id: String, pending: Boolean = false) {
        editorIsCapture = false
        editorDirectionConfirmed = true
        editorCurrencyUnconfirmed = false
        // Exactly one of editorEntryId and editorDraftId is set, chosen by pending.
        editorEntryId = id.takeUnless { pending }
        editorDraftId = id.takeIf { pending }
        // When pending, getValue throws if no draft has this id.
        editorInput.value = services.ledger.peek { book ->
            if (pending) book.drafts.getValue(id).input
            else book.inputForEntry(id)
        }
    }

    internal fun changeEdit(transform: (DraftInput) -> DraftInput) {
        // Does nothing while the editor is closed.
        editorInput.value?.let { editorInput.value = transform(it) }
    }

    internal fun closeEditor() {
        editorInput.value = null
        editorEntryId = null
        editorDraftId = null
        editorIsCapture = false
        editorCurrencyUnconfirmed = false
    }

    /**
     * Lists every asset or liability account touched before or after the edit as its current
     * balance and the balance with the old postings swapped for the new ones. For example, balance
     * 100, old postings -30 and new postings -50 give 100 → 80.
     */
    internal fun editPreview(): String {
        val input = editorInput.value ?: return ""
        // Any failure, such as invalid input in preview, is shown as its message rather than
        // thrown.
        return runCatching {
            services.ledger.peek { book ->
                val current = editorEntryId?.let { book.entries[it] }?.postings.orEmpty()
                val changed = book.preview(input).postings
                (current.map { it.account } + changed.map { it.account }).distinctBy { it.id }
                    .filter { it.kind in setOf("asset", "liability") }
                    .joinToString("\n") { account ->
                        val newDelta = changed.filter { it.account.id == account.id }
                            .fold(BigDecimal.ZERO) { total, posting -> total + posting.amount }
                        val oldDelta = current.filter { it.account.id == account.id }
                            .fold(BigDecimal.ZERO) { total, posting -> total + posting.amount }
                        "${account.name}：¥ ${LedgerUi.money(book.nativeBalance(account.id))} → ¥ ${LedgerUi.money(book.nativeBalance(account.id) + (newDelta - oldDelta))}"
                    }
            }
        }.getOrElse { it.message ?: "请检查填写内容" }
    }

    internal fun saveEdit(confirm: Boolean = false) {
        val input = editorInput.value ?: return
        // The editor fields are copied before the task because closeEditor clears them at the end
        // of that task.
        val entryId = editorEntryId
        val draftId = editorDraftId
        val wasCapture = editorIsCapture
        if (!editorDirectionConfirmed) {
            postMessage("请先明确选择收入、支出、转账或退款")
            return
        }
        if (wasCapture && editorCurrencyUnconfirmed) {
            postMessage("请先确认本笔按人民币记账")
            return
        }
        if (input.transactionType in setOf("income", "expense", "refund") && input.category.isNullOrBlank()) {
            postMessage("请选择分类")
            return
        }
        if (input.sourceAccountId.isNullOrBlank()) {
            postMessage("请选择实际收付款账户，转账需选择不同的转入账户")
            return
        }
        if (input.transactionType == "transfer" && (input.destinationAccountId.isNullOrBlank() || input.destinationAccountId == input.sourceAccountId)) {
            postMessage("请选择实际收付款账户，转账需选择不同的转入账户")
            return
        }
        runTask("修改已保存", editorEntryId == null) {
            services.ledger.withBook { book ->
                if (entryId != null) {
                    // Read before correctEntry so undo gets the pre-correction input.
                    val before = book.inputForEntry(entryId)
                    val event = book.correctEntry(entryId, input)
                    feedback.postMessage("修改已保存") {
                        // Undo puts the entry back to the input it had before the correction.
                        runTask("已撤销修改") {
                            services.ledger.withBook { it.correctEntry(event.id, before) }
                        }
                    }
                } else if (draftId != null) {
                    book.updateDraft(draftId, input)
                    if (confirm) {
                        book.confirmDraft(draftId)
                        // A draft may also have revoked entries, so only the unrevoked one is
                        // taken. first throws if none matches.
                        val confirmedEntry = book.entries.values.first { it.draftId == draftId && it.revokedByEventSeq == null }
                        feedback.postMessage("已入账") { revokeLocalEntry(confirmedEntry.id) }
                    }
                } else if (wasCapture) {
                    // A screenshot may only be recorded once: no live draft and no active entry may share its fingerprint.
                    require(
                        book.drafts.values.none { it.input.fingerprint == input.fingerprint && it.status != "rejected" } &&
                            book.activeEntries().none { it.fingerprint == input.fingerprint }
                    ) { "这张截图已有记录，请到待核对或流水查看" }
                    // The result is discarded. Any exception it throws stops the save before a
                    // draft is created.
                    book.preview(input)
                    book.createDraft(input, "截图识别")
                    if (confirm) {
                        // The draft made from a capture is addressed by input.id.
                        book.confirmDraft(input.id)
                        val confirmedEntry = book.entries.values.first { it.draftId == input.id && it.revokedByEventSeq == null }
                        feedback.postMessage("已入账") { revokeLocalEntry(confirmedEntry.id) }
                    } else {
                        feedback.postMessage("已保存到待核对")
                    }
                }
            }
            // This is reached only if the edit above did not throw.
            services.ledger.withBook { book -> services.templates.applyRuleFeedback(book) }
            closeEditor()
        }
    }

    lateinit var notificationAccessGranted: MutableState<Boolean>
        private set
}
