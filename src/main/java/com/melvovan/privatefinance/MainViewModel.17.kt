package com.melvovan.privatefinance

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.melvovan.privatefinance.ledger.LedgerExport
import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.ledger.LedgerUi
import com.melvovan.privatefinance.ledger.LedgerUiState
import com.melvovan.privatefinance.notify.isNotificationListenerAccessGranted
import com.melvovan.privatefinance.notify.requestPaymentNotificationListenerRebind
import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.quick.QuickEntryParser
import com.melvovan.privatefinance.ui.AtmospherePreset

class MainViewModel(
    application: Application,
    internal val services: AppServices,
) : AndroidViewModel(application) {
    private var initialActionHandled = false
    internal val applicationContext = application.applicationContext
    internal val feedback = UiFeedbackState()
    internal val composer = ComposerSessionState()
    private val unlockSession = UnlockSessionState()
    private val _queueInFlight: MutableState<Boolean> = mutableStateOf(false)
    private var quickDraft: MutableState<QuickDraft?> = mutableStateOf(null)
    private var ledgerUi: MutableState<LedgerUiState> = mutableStateOf(LedgerUiState())
    private var atmospherePreset: MutableState<AtmospherePreset> =
        mutableStateOf(AtmospherePreset.fromId(services.settings.get("atmosphere_preset")))
    private var notificationAccessGranted: MutableState<Boolean> =
        mutableStateOf(isNotificationListenerAccessGranted(applicationContext))

    fun refreshLedger() {
        ledgerUi.value = services.ledger.peek {
            LedgerUi.from(this, services.backup.status(this), budget = currentBudget())
        }
        val currentSession = composer.session.value
        // Fills the account only while the composer is open and still has none, so a user's
        // explicit choice is never overwritten.
        if (currentSession.isOpen && currentSession.accountId.isBlank() && ledgerUi.value.defaultAccountId.isNotBlank()) {
            composer.updateAccountId(ledgerUi.value.defaultAccountId)
        }
    }

    fun parseQuick(text: String, type: String = "expense") {
        runCatching {
            QuickEntryParser.parse(text, type)
        }.onSuccess { draft ->
            // Only CNY amounts can be booked; anything else must be converted first.
            if (draft.currency == "CNY") {
                quickDraft.value = draft
                composer.updateAmount(draft.amount)
                draft.category?.let(composer::updateCategory)
                // Any type other than income or transfer, including "expense", clears the income
                // flag.
                when (draft.transaction_type) {
                    "income" -> composer.updateIncome(true)
                    "transfer" -> composer.updateTransfer(true)
                    else -> composer.updateIncome(false)
                }
                val channel = LedgerIntake.channelAccountName("quick", draft.description, draft.counterparty)
                // Accounts are matched by exact name; with no match the composer keeps its current
                // account.
                val target = ledgerUi.value.accounts.firstOrNull { it.name == channel }
                target?.id?.let(composer::updateAccountId)
                postMessage("\u5df2\u586b\u5165\u91d1\u989d\uff0c\u786e\u8ba4\u540e\u76f4\u63a5\u5165\u8d26")
            } else {
                postMessage("\u5f53\u524d\u7248\u672c\u53ea\u8bb0\u4eba\u6c11\u5e01\uff0c\u8bf7\u5148\u6362\u7b97\u540e\u518d\u5165\u8d26")
            }
        }.onFailure { error ->
            postMessage(error.message ?: "\u65e0\u6cd5\u8bc6\u522b\u8bb0\u8d26\u5185\u5bb9")
        }
    }

    fun initializeComposer(action: String?) {
        // Runs once per ViewModel, so recreating the screen with the same launch action does not
        // start the composer again.
        if (initialActionHandled) return
        initialActionHandled = true
        when (action) {
            "com.melvovan.privatefinance.QUICK_INCOME" -> composer.start(isIncome = true)
            "com.melvovan.privatefinance.QUICK_EXPENSE" -> composer.start()
            "com.melvovan.privatefinance.QUICK_VOICE" -> composer.start(shouldStartVoice = true)
        }
    }

    fun openComposer() { unlockSession.noteActivity(); composer.reopen() }
    fun closeComposer() { composer.close() }
    internal fun discardComposer() {
        composer.clear()
        // Clearing the draft stops queueQuick from falling back to its amount.
        quickDraft.value = null
    }

    fun updateComposerText(text: String) {
        composer.updateText(text)
    }

    fun updateComposerIncome(income: Boolean) {
        composer.updateIncome(income)
    }

    fun updateComposerTransfer(transfer: Boolean) {
        composer.updateTransfer(transfer)
    }

    fun updateComposerAmount(amount: String) {
        // Keep only digits and the decimal point.
        composer.updateAmount(amount.filter { it.isDigit() || it == '.' })
    }

    fun updateComposerCategory(category: String) {
        composer.updateCategory(category)
    }

    fun updateComposerAccount(accountId: String) {
        composer.updateAccountId(accountId)
    }

    fun updateComposerDestination(accountId: String) {
        composer.updateDestinationAccountId(accountId)
    }

    fun updateComposerDayOffset(offset: Int) {
        composer.updateDayOffset(offset)
    }

    fun claimComposerAutoVoice(): Boolean = composer.claimAutoVoice()

    fun postMessage(text: String) {
        feedback.postMessage(text)
    }

    fun noteUnlockActivity() {
        unlockSession.noteActivity()
    }

    fun refreshNotificationListenerState() {
        val granted = isNotificationListenerAccessGranted(applicationContext)
        notificationAccessGranted.value = granted
        if (services.notificationHealth.claimRebind(granted)) {
            requestPaymentNotificationListenerRebind(applicationContext)
        }
    }

    fun reconnectNotificationListener() {
        val granted = isNotificationListenerAccessGranted(applicationContext)
        notificationAccessGranted.value = granted
        if (!granted) {
            postMessage("\u8bf7\u5148\u5f00\u542f\u901a\u77e5\u4f7f\u7528\u6743")
            return
        }
        // Forced rebind request when the user asks to reconnect.
        if (services.notificationHealth.claimRebind(granted, true)) {
            requestPaymentNotificationListenerRebind(applicationContext)
            postMessage("\u6b63\u5728\u91cd\u65b0\u8fde\u63a5\u901a\u77e5\u670d\u52a1")
        } else {
            postMessage("\u901a\u77e5\u670d\u52a1\u5df2\u7ecf\u8fde\u63a5")
        }
    }

    internal fun claimMessage(expectedId: Long) = feedback.claimMessage(expectedId)

    fun queueQuick() {
        // Guards against double submission; the flag is set only after validation passes and is
        // cleared by the third argument to runTask.
        if (_queueInFlight.value) return
        val currentSession = composer.session.value
        val draft = quickDraft.value
        // A typed amount takes priority over the parsed draft; when both are blank this is "",
        // which fails parsing below.
        val amountText = currentSession.amount.ifBlank { draft?.amount.orEmpty() }
        val parsedAmount = amountText.toBigDecimalOrNull()
        // Rejects zero and negative amounts as well as unparsable text, so "0.00" and "-5" both
        // prompt for an amount.
        if (parsedAmount == null || parsedAmount.signum() != 1) {
            postMessage("\u8bf7\u5148\u586b\u5199\u91d1\u989d")
            return
        }
        // A transfer with no chosen source falls back to the default account; non-transfers carry
        // neither source nor target.
        val source = if (currentSession.transfer) {
            currentSession.accountId.ifBlank { ledgerUi.value.defaultAccountId }
        } else null
        val target = if (currentSession.transfer) {
            currentSession.destinationAccountId
        } else null
        // A transfer needs a destination that differs from the resolved source, so a fallback
        // source equal to the destination is also refused.
        if (currentSession.transfer && (target.isNullOrBlank() || target == source)) {
            postMessage("\u8bf7\u9009\u62e9\u4e0d\u540c\u7684\u8f6c\u5165\u8d26\u6237"); return
        }
        _queueInFlight.value = true
        runTask("\u5df2\u5165\u8d26", false, { _queueInFlight.value = false }) {
            queueQuickSave(currentSession, amountText, draft, this)
        }
    }

    fun updateQuick(transform: (QuickDraft) -> QuickDraft) {
        // Does nothing when there is no draft.
        quickDraft.value?.let { quickDraft.value = transform(it) }
    }

    fun confirmLocalDraft(id: String) = runTask("\u5df2\u5165\u8d26", false) {
        services.ledger.withBook {
            confirmDraft(id)
            // The live entry posted from this draft; offered as undo target.
            val entryId = entries.values.first { it.draftId == id && it.revokedByEventSeq == null }.id
            feedback.postMessage("\u5df2\u5165\u8d26") { revokeLocalEntry(entryId) }
        }
    }

    fun rejectLocalDraft(id: String) = runTask("\u5df2\u5ffd\u7565\u8be5\u8349\u7a3f", false) {
        services.ledger.withBook { rejectDraft(id) }
        // The undo action restores the rejected draft through a separate task.
        feedback.postMessage("\u5df2\u5ffd\u7565") {
            runTask("\u5df2\u6062\u590d\u5f85\u6838\u5bf9") {
                services.ledger.withBook { restoreDraft(id) }
            }
        }
    }

    fun revokeLocalEntry(id: String) = runTask("\u5df2\u64a4\u9500\uff0c\u4f59\u989d\u5df2\u6062\u590d", false) {
        services.ledger.withBook {
            revokeEntry(id)
            // Rule feedback runs in the same book block, so it sees the entry already revoked.
            services.templates.applyRuleFeedback(this)
        }
        feedback.postMessage("\u5df2\u64a4\u9500") {
            runTask("\u5df2\u6062\u590d\u8bb0\u5f55") {
                services.ledger.withBook { restoreEntry(id) }
            }
        }
    }

    fun getWebdavUrl(): String =
        services.settings.get("webdav_url").orEmpty()

    fun getWebdavUser(): String =
        services.settings.get("webdav_user").orEmpty()

    fun saveWebDav(url: String, user: String, password: String) =
        runTask("WebDAV \u51ed\u636e\u5df2\u4fdd\u5b58") {
            services.backup.saveWebDav(url, user, password)
        }

    fun saveBudget(raw: String) = runTask("\u6708\u5ea6\u8ba1\u5212\u5df2\u4fdd\u5b58") {
        val amount = raw.trim()
        // A blank entry removes the budget instead of failing.
        if (amount.isBlank()) {
            services.settings.remove(AppSettings.KEY_MONTHLY_BUDGET_CENTS)
            return@runTask
        }
        // Unparsable, zero or negative input throws here, so nothing is stored.
        val budget = requireNotNull(parseCurrencyCents(amount))
        require(budget > 0)
        services.settings.put(AppSettings.KEY_MONTHLY_BUDGET_CENTS, budget.toString())
    }

    /**
     * The preset id is persisted before the state changes, so the setting read at startup matches
     * what was shown.
     */
    fun saveAtmosphere(preset: AtmospherePreset) { services.settings.put("atmosphere_preset", preset.id); atmospherePreset.value = preset }

    fun exportCsv(): ByteArray =
        services.ledger.peek { LedgerExport.csv(this).toByteArray(Charsets.UTF_8) }

    companion object
}
