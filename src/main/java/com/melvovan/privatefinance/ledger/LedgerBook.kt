package com.melvovan.privatefinance.ledger

import java.math.BigDecimal
import java.util.UUID

/**
 * The double-entry book: accounts, posted entries and drafts, all derived from the events of its
 * log. Each change is appended to the log as one event and then applied, so rebuildFromLog() gives
 * the same book. Not thread-safe: LedgerStore serialises access. Invalid changes throw before
 * anything is written.
 */
class LedgerBook(private val device: String, private val log: JsonlEventLog) {
    private val accountMap = linkedMapOf<String, AccountSnapshot>()
    private val entryMap = linkedMapOf<String, PostedEntry>()
    private val draftMap = linkedMapOf<String, LedgerDraft>()
    private var lastSeq = 0L

    val accounts: Map<String, AccountSnapshot> get() = accountMap
    val entries: Map<String, PostedEntry> get() = entryMap
    val drafts: Map<String, LedgerDraft> get() = draftMap

    fun rebuildFromLog() {
        accountMap.clear()
        entryMap.clear()
        draftMap.clear()
        lastSeq = 0
        log.read().forEach(::apply)
    }

    fun activeEntries(): List<PostedEntry> = entryMap.values.filter { it.revokedByEventSeq == null }

    fun pendingDrafts(): List<LedgerDraft> = draftMap.values.filter { it.status == "pending" }

    fun nativeBalance(accountId: String): BigDecimal = activeEntries()
        .flatMap { it.postings }
        .filter { it.account.id == accountId }
        .fold(BigDecimal.ZERO) { total, posting -> total + posting.amount }

    fun inputForEntry(entryId: String): DraftInput = entryMap.getValue(entryId).input

    /** The legs the input would post, from its type's template; throws when the input is incomplete. */
    fun preview(input: DraftInput): EntryPreview {
        val spec = BookkeepingCatalog.transactionTypes.firstOrNull { it.code == input.transactionType && it.enabled }
        requireNotNull(spec) { "不支持的交易类型：${input.transactionType}" }
        require(input.currency == "CNY") { "当前版本只记人民币" }
        val positive = if (spec.code == "adjustment") input.amount.signum() != 0 else input.amount.signum() > 0
        require(positive && input.amount.stripTrailingZeros().scale() <= 2) { "请输入有效金额，最多两位小数" }
        if ("category" in spec.requiredFields) require(!input.category.isNullOrBlank()) { "请选择分类" }
        if ("destination_account_id" in spec.requiredFields) {
            require(!input.destinationAccountId.isNullOrBlank() && input.destinationAccountId != input.sourceAccountId) {
                "请选择不同的转入账户"
            }
        }
        return EntryPreview(spec.template.legs.map { leg ->
            val amount = if (leg.amount.startsWith("-")) input.amount.negate() else input.amount
            Posting(accountFor(leg.account.role, input), amount)
        })
    }

    fun upsertAccount(account: AccountSnapshot) {
        record("account", account.id, account = account)
    }

    /** Posts the input at once, without a draft. */
    fun post(input: DraftInput, source: String = "manual"): PostedEntry {
        requireFresh(input.fingerprint)
        addAccountsOf(input)
        return entryMap.getValue(record("post", input.id, UUID.randomUUID().toString(), input, source = source).target!!)
    }

    /** Queues the input for review under input.id; a fingerprint already live is refused. */
    fun createDraft(input: DraftInput, source: String): LedgerDraft {
        require(input.id !in draftMap) { "草稿已存在" }
        requireFresh(input.fingerprint)
        record("draft", input.id, input = input, source = source)
        return draftMap.getValue(input.id)
    }

    fun updateDraft(draftId: String, input: DraftInput) {
        requireDraft(draftId, "pending")
        record("draft_update", draftId, input = input)
    }

    fun confirmDraft(draftId: String): PostedEntry {
        val draft = requireDraft(draftId, "pending")
        addAccountsOf(draft.input)
        return entryMap.getValue(record("draft_confirm", draftId, UUID.randomUUID().toString()).target!!)
    }

    fun rejectDraft(draftId: String) {
        requireDraft(draftId, "pending")
        record("draft_reject", draftId)
    }

    fun restoreDraft(draftId: String) {
        requireDraft(draftId, "rejected")
        record("draft_restore", draftId)
    }

    /** Replaces an active entry by a new one posted from input; returns the new entry. */
    fun correctEntry(entryId: String, input: DraftInput): PostedEntry {
        require(entryMap[entryId]?.revokedByEventSeq == null && entryId in entryMap) { "这笔记录已撤销或不存在" }
        addAccountsOf(input)
        return entryMap.getValue(record("correct", entryId, UUID.randomUUID().toString(), input).target!!)
    }

    fun revokeEntry(entryId: String) {
        require(entryMap[entryId]?.revokedByEventSeq == null && entryId in entryMap) { "这笔记录已撤销或不存在" }
        record("revoke", entryId)
    }

    fun restoreEntry(entryId: String) {
        require(entryMap[entryId]?.revokedByEventSeq != null) { "这笔记录没有撤销" }
        record("restore", entryId)
    }

    private fun requireDraft(draftId: String, status: String): LedgerDraft {
        val draft = draftMap[draftId]
        require(draft != null && draft.status == status) { "草稿已处理或不存在" }
        return draft
    }

    /** Fingerprints of the drafts not rejected and of the active entries. */
    internal fun liveFingerprints(): List<String> =
        draftMap.values.filter { it.status != "rejected" }.map { it.input.fingerprint } + activeEntries().map { it.fingerprint }

    private fun requireFresh(fingerprint: String) {
        require(!LocalLedger.isDuplicate(liveFingerprints(), fingerprint)) { "重复记录，已有相同的流水或草稿" }
    }

    /** Validates the input and records the category or equity account it needs, if new. */
    private fun addAccountsOf(input: DraftInput) {
        preview(input).postings.map { it.account }.filter { it.id !in accountMap }.forEach(::upsertAccount)
    }

    private fun accountFor(role: String, input: DraftInput): AccountSnapshot = when (role) {
        "source", "destination" -> {
            val id = if (role == "source") input.sourceAccountId else input.destinationAccountId
            requireNotNull(id?.let(accountMap::get)) { "请选择实际收付款账户" }
        }
        "expense" -> categoryAccount("expense", "支出:${input.category}")
        "income" -> categoryAccount("income", "收入:${input.category}")
        else -> categoryAccount(role, "权益:余额调整")
    }

    private fun categoryAccount(kind: String, name: String): AccountSnapshot =
        accountMap.values.firstOrNull { it.kind == kind && it.name == name } ?: AccountSnapshot("$kind:$name", name, kind)

    private fun record(
        type: String,
        id: String,
        target: String? = null,
        input: DraftInput? = null,
        account: AccountSnapshot? = null,
        source: String? = null,
    ): LedgerEvent {
        val event = LedgerEvent(lastSeq + 1, device, System.currentTimeMillis(), type, id, target, input, account, source)
        log.append(event)
        apply(event)
        return event
    }

    private fun apply(event: LedgerEvent) {
        lastSeq = maxOf(lastSeq, event.seq)
        val id = event.id
        when (event.type) {
            "account" -> accountMap[id] = event.account!!
            "draft" -> draftMap[id] = LedgerDraft(id, event.input!!, event.source ?: "manual", "pending", event.at)
            "draft_update" -> draftMap[id] = draftMap.getValue(id).copy(input = event.input!!)
            "draft_reject" -> draftMap[id] = draftMap.getValue(id).copy(status = "rejected")
            "draft_restore" -> draftMap[id] = draftMap.getValue(id).copy(status = "pending")
            "draft_confirm" -> {
                val draft = draftMap.getValue(id).copy(status = "confirmed")
                draftMap[id] = draft
                addEntry(event, draft.input, id, draft.input.fingerprint, draft.source)
            }
            "post" -> addEntry(event, event.input!!, null, event.input.fingerprint, event.source ?: "manual")
            "correct" -> {
                val old = entryMap.getValue(id)
                entryMap[id] = old.copy(revokedByEventSeq = event.seq)
                addEntry(event, event.input!!, old.draftId, old.fingerprint, old.source)
            }
            "revoke" -> entryMap[id] = entryMap.getValue(id).copy(revokedByEventSeq = event.seq)
            "restore" -> entryMap[id] = entryMap.getValue(id).copy(revokedByEventSeq = null)
        }
    }

    private fun addEntry(event: LedgerEvent, input: DraftInput, draftId: String?, fingerprint: String, source: String) {
        val entryId = event.target!!
        entryMap[entryId] = PostedEntry(entryId, draftId, input, preview(input).postings, fingerprint, event.at, source)
    }
}
