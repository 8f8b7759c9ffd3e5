/*
 * Listens for posted Android notifications and turns payment messages into ledger results. Each
 * callback reads the text fields and fingerprints the content. It then takes an event revision for
 * the notification key at once, on the callback thread, and moves the rest to an IO coroutine.
 * That coroutine classifies by rules inside the ledger gate. Settled actionable results may get
 * model extraction, and Ready results are committed with the active rules and may get a model
 * category. Every write first checks that the stored revision still equals this event's stamp.
 * Health statistics are updated at the end, and onDestroy cancels all in-flight work.
 */
package com.melvovan.privatefinance.notify

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.melvovan.privatefinance.FinanceApplication
import com.melvovan.privatefinance.getFinanceApp
import com.melvovan.privatefinance.ledger.BookkeepingCatalog
import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.ledger.LedgerStore
import com.melvovan.privatefinance.recognition.core.RecognitionCandidateCurrency
import com.melvovan.privatefinance.recognition.core.RecognitionFields
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationResult
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationTask
import com.melvovan.privatefinance.recognition.core.RecognitionQueueOutcome
import com.melvovan.privatefinance.recognition.core.RecognitionQueuePriority
import com.melvovan.privatefinance.recognition.core.RecognitionQueueRefusal
import com.melvovan.privatefinance.recognition.core.RecognitionRequestedField
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKey
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKind
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.TransactionDirection
import com.melvovan.privatefinance.recognition.core.recognitionObservationOf
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PaymentNotificationListener : NotificationListenerService() {
    /**
     * SupervisorJob keeps one failing notification coroutine from cancelling the others. The IO
     * dispatcher keeps asset reads and ledger work off the callback thread. onDestroy cancels the
     * scope, which stops every in-flight event.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // 同一通知键的事件修订号，用于识别并丢弃过期的异步结果。
    private val eventRevisions = NotificationEventRevisions()
    // 规则模板资产，首次使用时从 assets 读取。
    private val templates: String by lazy {
        // The first access happens inside the coroutine, where the value is passed to classify, so
        // the read runs on IO. If the asset cannot be opened, the exception lands in runCatching
        // and counts as a failure. The lazy value then stays uninitialized and is read again on
        // the next event.
        assets.open("notification-templates.json").bufferedReader().use { it.readText() }
    }

    /** 模型层抽取结果：候选提案，或不可用的原因。 */
    sealed interface ModelAttempt {
        data class Proposed(val proposals: List<ModelProposal>) : ModelAttempt
        data class Unavailable(val reason: String) : ModelAttempt
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        applicationContext.getFinanceApp().services.notificationHealth.markConnected()
    }

    override fun onListenerDisconnected() {
        val health = applicationContext.getFinanceApp().services.notificationHealth
        health.markDisconnected()
        // 结合当前权限状态，由健康记录决定是否请求重新绑定。
        if (health.claimRebind(isNotificationListenerAccessGranted(this))) {
            requestPaymentNotificationListenerRebind(this)
        }
        super.onListenerDisconnected()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // 通知移除即遗忘本键事件修订，在途的旧结果随之被判为过期。
        eventRevisions.forget(sbn.key)
        super.onNotificationRemoved(sbn)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val health = applicationContext.getFinanceApp().services.notificationHealth
        health.markCallback()
        val extras = sbn.notification.extras
        // Missing extras become empty strings, so the later text joins never see null.
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString().orEmpty()
        val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            ?.map { it.toString() }
            .orEmpty()
        // The order is text, then bigText, then each text line. Title stays separate. bigText
        // often repeats text. For example, text "paid 12" with the same bigText and no lines
        // fingerprints just "paid 12", because blanks are dropped and duplicates removed.
        val contentParts = listOf(text, bigText) + textLines
        val capturedApp = applicationContext.getFinanceApp()
        // The package-prefixed identity is passed to classify and to model proposals. Revision
        // lookups still use the raw sbn.key.
        val notificationKey = "${sbn.packageName}:${sbn.key}"
        val notificationPackage = sbn.packageName
        // 按去重后的非空文本计算指纹，并在回调中同步为本键分配事件修订。
        val notificationFingerprint = TrustedNotificationIntake.digestOf(
            notificationPackage,
            contentParts.filter { it.isNotBlank() }.distinct().joinToString("\n"),
        )
        // The revision is taken synchronously, before launch, so revisions follow posting order
        // even when the coroutines finish in another order.
        val eventRevision = eventRevisions.revisionOf(sbn.key, notificationFingerprint)
        // 本次事件实例标识，供模型任务与观察记录使用。
        val observationId = "$notificationKey#${eventRevision.instanceId.substringAfterLast('#')}"
        scope.launch {
            runCatching {
                // 规则判定在账本闸内进行。
                val settings = capturedApp.services.autoSettings.state.value
                val decision = capturedApp.services.ledger.withBook {
                    TrustedNotificationIntake.classify(
                        this,
                        settings,
                        notificationPackage,
                        title,
                        contentParts,
                        sbn.postTime,
                        templates,
                        notificationKey,
                        eventRevision.revision,
                        observationId,
                    )
                }
                // 仅对已定结果尝试模型层抽取。
                val modelAttempt = when (decision) {
                    is NotificationDecision.Ready -> null
                    is NotificationDecision.Settled -> attemptModel(
                        capturedApp,
                        decision,
                        sbn,
                        notificationKey,
                        observationId,
                        eventRevision.revision,
                        eventRevision,
                    )
                }
                val result: IntakeResult
                // 写入前复核修订：本键已有更新的事件或通知已移除时，旧结果不写入。
                val currentRevision = eventRevisions.peek(sbn.key) == eventRevision
                when (decision) {
                    is NotificationDecision.Settled -> {
                        // Staleness is checked before Unavailable. A stale event therefore reports
                        // that it is outdated rather than the model's reason. A null attempt keeps
                        // the rule result as it is.
                        result = when {
                            modelAttempt == null -> decision.result
                            !currentRevision -> decision.result.copy(
                                message = decision.result.message +
                                    "（通知已更新或移除，迟到的模型结果未写入）",
                            )
                            modelAttempt is ModelAttempt.Unavailable -> decision.result.copy(
                                message = "${decision.result.message}（${modelAttempt.reason}）",
                            )
                            modelAttempt is ModelAttempt.Proposed -> {
                                // All proposals of one event are committed within a single gate
                                // pass and use live settings read at that moment.
                                capturedApp.services.ledger.withBook {
                                    val liveSettings = capturedApp.services.autoSettings.state.value
                                    // 每条提案各自提交，共用同一规则结果。
                                    val outcomes = modelAttempt.proposals.map { proposal ->
                                        TrustedNotificationIntake.commitModelProposal(
                                            this, liveSettings, proposal, decision.result,
                                        )
                                    }
                                    // 优先取最后一条非隐藏结果作为代表。
                                    val representative =
                                        outcomes.lastOrNull {
                                            it.disposition != NotificationListDisposition.Hidden
                                        } ?: outcomes.last()
                                    if (outcomes.size > 1) {
                                        representative.copy(
                                            message = "${representative.message}；共 ${outcomes.size} 笔候选" +
                                                "分别生成待核对草案",
                                        )
                                    } else {
                                        representative
                                    }
                                }
                            }
                            else -> decision.result
                        }
                    }
                    is NotificationDecision.Ready -> {
                        // A stale Ready decision commits nothing and skips the category step, but
                        // it still reaches the observation below.
                        if (!currentRevision) {
                            // 规则结果已过期，不写入。
                            result = decision.pending.copy(
                                message = "通知已更新或移除，迟到的规则结果未写入",
                                reasonCode = "STALE_EVENT_RESULT",
                            )
                        } else {
                            // 按当前启用的模板规则提交。
                            result = capturedApp.services.ledger.withBook {
                                // The rules and settings are read inside the same gate as the
                                // commit, so the commit sees one consistent ledger state.
                                val rules = capturedApp.services.templates.activeRules(this)
                                TrustedNotificationIntake.commit(
                                    this,
                                    capturedApp.services.autoSettings.state.value,
                                    decision,
                                    rules,
                                )
                            }
                            // This runs after the commit gate has closed. It works only from the
                            // draft id and reason code on the committed result.
                            fillCategoryIfMissing(
                                capturedApp, decision, result, sbn, eventRevision.revision,
                                eventRevision,
                            )
                        }
                    }
                }
                // 记录观察副本，不改变本次结果。
                observeIfReady(
                    capturedApp, decision, sbn, observationId, eventRevision.revision, eventRevision,
                )
                result
            }.onSuccess { result ->
                // 「已停用」的结果不计入统计。
                if (result.message != "已停用") {
                    // Matching is by exact message text. Only auto-posted or pending-review
                    // messages count as recognized, while every message other than "已停用" is passed
                    // to markOutcome.
                    if (result.message == "已自动入账" || result.message.startsWith("已进入待核对")) {
                        health.markRecognized(result.source, result.at)
                    }
                    health.markOutcome(result)
                }
            }.onFailure {
                // 只记录来源与时间，不记录通知原文。
                // A cancellation at destroy is not a recognition failure and is not counted.
                if (it !is CancellationException) health.markFailure(TrustedNotificationIntake.source(sbn.packageName), sbn.postTime)
            }
        }
    }

    override fun onDestroy() {
        // The listener is marked disconnected before the scope is cancelled. Events cut short by
        // the cancel are not counted as failures.
        applicationContext.getFinanceApp().services.notificationHealth.markDisconnected()
        scope.cancel()
        super.onDestroy()
    }

    /** 模型层抽取：仅对可操作的已定结果提交后台任务。 */
    private suspend fun attemptModel(
        app: FinanceApplication,
        decision: NotificationDecision.Settled,
        sbn: StatusBarNotification,
        identity: String,
        eventInstanceId: String,
        revision: Long,
        stamp: NotificationEventStamp,
    ): ModelAttempt? {
        // Returning null leaves the caller's rule result untouched.
        if (decision.result.disposition != NotificationListDisposition.Actionable) return null
        // The "notification:" prefix separates this queue key from the "observation:" and
        // "notification:category:" keys used for the same event. The event revision is passed in
        // both the task key and the input.
        val eventKey = "notification:$eventInstanceId"
        // submit suspends until the task is either refused, which is mapped to a readable label,
        // or executed, which is turned into proposals.
        val outcome = app.services.recognition.submit(
            RecognitionTaskKey(
                eventId = eventKey,
                revision = revision,
                algorithmFamily = "notification-extract",
            ),
            RecognitionQueuePriority.Background,
            RecognitionOrchestrationTask(
                eventId = eventKey,
                input = RecognitionInput(
                    id = eventKey,
                    revision = revision,
                    source = RecognitionSource.Notification,
                    capturedAtMillis = decision.at,
                    text = decision.text,
                ),
                requestedFields = setOf(
                    RecognitionRequestedField.Amount,
                    RecognitionRequestedField.Currency,
                    RecognitionRequestedField.Direction,
                    RecognitionRequestedField.Counterparty,
                    RecognitionRequestedField.TransactionSucceeded,
                ),
                candidates = emptyList(),
                taskKind = RecognitionTaskKind.Extract,
            ),
            notificationPolicy(app, decision.source, sbn.key, stamp),
        )
        return when (outcome) {
            is RecognitionQueueOutcome.Refused ->
                ModelAttempt.Unavailable("模型层未执行：${label(outcome.reason)}")
            is RecognitionQueueOutcome.Executed ->
                proposalOf(decision, sbn, identity, eventInstanceId, revision, outcome.value)
        }
    }

    /** 把模型候选转为提案：只接受有金额、方向为收支且未明确失败的候选。 */
    private fun proposalOf(
        decision: NotificationDecision.Settled,
        sbn: StatusBarNotification,
        identity: String,
        eventInstanceId: String,
        revision: Long,
        result: RecognitionOrchestrationResult,
    ): ModelAttempt {
        // For example, an Expense candidate of 12.5 with transactionSucceeded null is kept,
        // because only an explicit false rejects it. A Refund or Transfer direction maps to null
        // and is dropped, and so is any candidate without an amount.
        val proposals = result.candidates.mapNotNull { candidate ->
            val fields = candidate.result.fields
            val direction = when (fields.direction) {
                TransactionDirection.Expense -> "expense"
                TransactionDirection.Income -> "income"
                else -> null
            }
            val amount = fields.amount
            if (amount == null || direction == null || fields.transactionSucceeded == false) {
                null
            } else {
                ModelProposal(
                    decision.source,
                    decision.at,
                    amount,
                    direction,
                    fields.counterparty,
                    TrustedNotificationIntake.digestOf(sbn.packageName, decision.text),
                    currencyKindOf(fields.currency),
                    fields.transactionSucceeded,
                    candidate.result.conflicts,
                    candidate.id,
                    identity,
                    revision,
                    eventInstanceId,
                )
            }
        }
        // If nothing survives the filter, the result becomes Unavailable carrying the
        // orchestration reason, so Proposed never holds an empty list.
        if (proposals.isEmpty()) {
            return ModelAttempt.Unavailable("模型层：${result.reason}")
        }
        return ModelAttempt.Proposed(proposals)
    }

    /** 币种归类：空为未知，人民币写法为 CNY，其余为外币。 */
    private fun currencyKindOf(raw: String?): RecognitionCandidateCurrency {
        // Trimming and ROOT uppercasing make the matching locale-independent. For example, " rmb "
        // becomes "RMB" and maps to Cny, "usd" maps to Foreign, and null or blank maps to Unknown.
        val normalized = raw?.trim()?.uppercase(Locale.ROOT).orEmpty()
        return when {
            normalized.isEmpty() -> RecognitionCandidateCurrency.Unknown
            normalized in setOf("CNY", "RMB", "人民币", "元", "¥", "￥") -> RecognitionCandidateCurrency.Cny
            else -> RecognitionCandidateCurrency.Foreign
        }
    }

    /**
     * 通知任务的编排策略：远程发送需总闸与来源授权同时放行；
     * 仅当本键当前修订仍是本次事件时结果有效。
     */
    private fun notificationPolicy(
        app: FinanceApplication,
        source: String,
        notificationSystemKey: String,
        stamp: NotificationEventStamp,
        remoteAllowed: Boolean = true,
    ): RecognitionOrchestrationPolicy {
        // 分类词表与账户名，取自账本快照。
        val vocabulary = app.services.ledger.peek {
            categoryNames() to accounts.keys.toSet()
        }
        return RecognitionOrchestrationPolicy(
            sourceRemoteEligible = remoteAllowed,
            localResident = true,
            send = {
                if (remoteAllowed) {
                    val settings = app.services.autoSettings.state.value
                    val grant = app.services.remoteSettings.loadConfig().grant()
                    NotificationRemoteGate.sendAllowed(settings, source, grant?.sources)
                } else {
                    false
                }
            },
            currentEpoch = { eventRevisions.peek(notificationSystemKey) == stamp },
            categoryVocabulary = vocabulary.first,
            accountIds = vocabulary.second,
        )
    }

    /**
     * 观察记录：来源被接受且识别服务就绪时提交仅本地的观察任务，
     * 并把规则结果与模型首个候选一并记入观察存档。
     */
    private suspend fun observeIfReady(
        app: FinanceApplication,
        decision: NotificationDecision,
        sbn: StatusBarNotification,
        observationId: String,
        eventRevision: Long,
        stamp: NotificationEventStamp,
    ) {
        val settings = app.services.autoSettings.state.value
        // An unaccepted source or a recognition service that is not ready skips the observation
        // entirely, and nothing is recorded.
        if (!settings.accepts(decision.source)) return
        if (!app.services.recognition.isReady()) return
        // The observation uses remoteAllowed = false, so its send lambda always returns false.
        val eventKey = "observation:$observationId"
        val outcome = app.services.recognition.submit(
            RecognitionTaskKey(
                eventId = eventKey,
                revision = eventRevision,
                algorithmFamily = "observation",
            ),
            RecognitionQueuePriority.Background,
            RecognitionOrchestrationTask(
                eventId = eventKey,
                input = RecognitionInput(
                    id = eventKey,
                    revision = eventRevision,
                    source = RecognitionSource.Notification,
                    capturedAtMillis = decision.at,
                    text = decision.text,
                ),
                requestedFields = setOf(
                    RecognitionRequestedField.Amount,
                    RecognitionRequestedField.Currency,
                    RecognitionRequestedField.Direction,
                    RecognitionRequestedField.Counterparty,
                    RecognitionRequestedField.TransactionSucceeded,
                ),
                candidates = emptyList(),
                taskKind = RecognitionTaskKind.Observe,
            ),
            notificationPolicy(app, decision.source, sbn.key, stamp, remoteAllowed = false),
        )
        // 未执行时模型结果为空，观察仍然记录。
        val model = (outcome as? RecognitionQueueOutcome.Executed)
            ?.value?.candidates?.firstOrNull()?.result
        app.services.observations.record(
            recognitionObservationOf(
                eventId = eventKey,
                source = decision.source,
                capturedAt = decision.at,
                digest = TrustedNotificationIntake.digestOf(
                    sbn.packageName,
                    decision.text,
                ),
                rule = ruleResultOf(decision),
                model = model,
            ),
        )
    }

    /** 规则层判定转为识别结果，供观察记录对照。 */
    private fun ruleResultOf(decision: NotificationDecision): RecognitionResult = when (decision) {
        is NotificationDecision.Ready -> {
            val parsed = decision.parsed
            // Any type string not in the list maps to Unknown. transactionSucceeded is fixed to
            // true for every Ready decision.
            val direction = when (parsed.transaction_type) {
                "expense" -> TransactionDirection.Expense
                "income" -> TransactionDirection.Income
                "refund" -> TransactionDirection.Refund
                "transfer" -> TransactionDirection.Transfer
                else -> TransactionDirection.Unknown
            }
            RecognitionResult(
                verdict = RecognitionVerdict.Unknown,
                fields = RecognitionFields(
                    amount = parsed.amount,
                    currency = parsed.currency,
                    direction = direction,
                    counterparty = parsed.counterparty,
                    transactionSucceeded = true,
                ),
                stage = RecognitionStage.Rules,
                engineVersion = "rules/3.1.0",
            )
        }
        is NotificationDecision.Settled -> RecognitionResult(
            verdict = RecognitionVerdict.Unknown,
            stage = RecognitionStage.Rules,
            engineVersion = "rules/3.1.0",
        )
    }

    /**
     * This when has no else, so it must keep covering every refusal value.
     */
    private fun label(reason: RecognitionQueueRefusal): String = when (reason) {
        RecognitionQueueRefusal.Duplicate -> "同一通知已处理过"
        RecognitionQueueRefusal.Superseded -> "已被更新的通知取代"
        RecognitionQueueRefusal.BacklogFull -> "待处理队列已满"
        RecognitionQueueRefusal.Stopped -> "识别队列已停止"
    }

    /**
     * 分类补位：规则结果进入待核对草案时，请模型为草案给出类目，
     * 并以提交前的对方与金额快照交给账本校验后写入。
     */
    private suspend fun fillCategoryIfMissing(
        app: FinanceApplication,
        decision: NotificationDecision.Ready,
        result: IntakeResult,
        sbn: StatusBarNotification,
        eventRevision: Long,
        stamp: NotificationEventStamp,
    ) {
        // The step runs only for a committed draft whose reason code is one of the two
        // pending-review codes.
        val draftId = result.draftId ?: return
        if (result.reasonCode != "PENDING_REVIEW" && result.reasonCode != "PENDING_REVIEW_MODEL") return
        val vocabulary = categoryVocabulary(app.services.ledger)
        // With no category names there is nothing to validate against, so the model is not asked
        // at all.
        if (vocabulary.isEmpty()) return
        // 草案已不存在时不发起模型调用。
        val snapshot = app.services.ledger.peek { drafts[draftId]?.input }
            ?: return
        val snapshotCounterparty = snapshot.counterparty
        // For example, 12.50 becomes "12.5" and 100.00 becomes "100". This gives the gate a fixed
        // text form to compare against.
        val snapshotAmount = snapshot.amount.stripTrailingZeros().toPlainString()
        val classification = TrustedNotificationIntake.classifyTarget(draftId, snapshot)
        // The key is per draft, and its revision is fixed at 1 instead of the event revision.
        val eventKey = "notification:category:$draftId"
        val localOutcome = app.services.recognition.submit(
            RecognitionTaskKey(
                eventId = eventKey,
                revision = 1L,
                algorithmFamily = "category",
            ),
            RecognitionQueuePriority.Background,
            RecognitionOrchestrationTask(
                eventId = eventKey,
                input = RecognitionInput(
                    id = eventKey,
                    revision = 1L,
                    source = RecognitionSource.Notification,
                    capturedAtMillis = decision.at,
                    text = decision.text,
                ),
                requestedFields = setOf(RecognitionRequestedField.Category),
                candidates = listOf(classification),
                taskKind = RecognitionTaskKind.Classify,
                classification = setOf(classification.id),
            ),
            notificationPolicy(app, decision.source, sbn.key, stamp),
        )
        // A refusal, a missing candidate or a null categoryId ends the step with no write.
        val category = (localOutcome as? RecognitionQueueOutcome.Executed)
            ?.value?.candidates
            ?.firstOrNull { it.id == classification.id }
            ?.extras?.categoryId
            ?: return
        // 在账本闸内按词表与快照复核后写入类目。
        app.services.ledger.withBook {
            // The category is written only after this call checks it against the vocabulary and
            // the pre-submit counterparty and amount snapshot.
            TrustedNotificationIntake.applyModelCategory(
                this,
                draftId,
                category,
                vocabulary,
                snapshotCounterparty,
                snapshotAmount,
            )
        }
    }

    /** 支出类目词表，取自账本快照。 */
    private fun categoryVocabulary(ledger: LedgerStore): Set<String> =
        ledger.peek { categoryNames() }

    /** 账本支出账户名（去掉「支出:」前缀）与内置支出类目的并集，去除空白项。 */
    private fun LedgerBook.categoryNames(): Set<String> =
        (accounts.values
            .filter { it.kind == "expense" }
            .map { it.name.removePrefix("支出:") } + BookkeepingCatalog.expenseCategories)
            .filter { it.isNotBlank() }
            .toSet()
}
