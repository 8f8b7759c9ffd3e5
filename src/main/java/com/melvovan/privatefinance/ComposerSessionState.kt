package com.melvovan.privatefinance

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/** The quick-entry composer sheet as one immutable snapshot; ComposerSession() is closed and empty. */
data class ComposerSession(
    val isOpen: Boolean = false,
    val text: String = "",
    val amount: String = "",
    val category: String = "",
    val income: Boolean = false,
    val transfer: Boolean = false,
    val accountId: String = "",
    val destinationAccountId: String = "",
    val dayOffset: Int = 0,
    val autoVoice: Boolean = false,
)

/** Holds the composer session; every change replaces the snapshot, so readers recompose. */
class ComposerSessionState {
    private val _session = mutableStateOf(ComposerSession())
    val session: State<ComposerSession> = _session

    private fun update(transform: (ComposerSession) -> ComposerSession) {
        _session.value = transform(_session.value)
    }

    /** Opens a fresh entry; a voice launch asks for dictation once, through claimAutoVoice. */
    fun start(isIncome: Boolean = false, shouldStartVoice: Boolean = false) {
        _session.value = ComposerSession(isOpen = true, income = isIncome, autoVoice = shouldStartVoice)
    }

    /** Opens the sheet again with what was typed before it was closed. */
    fun reopen() = update { it.copy(isOpen = true) }

    fun close() = update { it.copy(isOpen = false) }

    fun clear() {
        _session.value = ComposerSession()
    }

    fun claimAutoVoice(): Boolean {
        val claimed = _session.value.autoVoice
        if (claimed) update { it.copy(autoVoice = false) }
        return claimed
    }

    fun updateText(text: String) = update { it.copy(text = text) }

    fun updateAmount(amount: String) = update { it.copy(amount = amount) }

    fun updateCategory(category: String) = update { it.copy(category = category) }

    /** Income and transfer exclude each other: choosing income or expense ends a transfer. */
    fun updateIncome(income: Boolean) = update { it.copy(income = income, transfer = false) }

    fun updateTransfer(transfer: Boolean) = update { it.copy(transfer = transfer, income = it.income && !transfer) }

    fun updateAccountId(accountId: String) = update { it.copy(accountId = accountId) }

    fun updateDestinationAccountId(accountId: String) = update { it.copy(destinationAccountId = accountId) }

    fun updateDayOffset(offset: Int) = update { it.copy(dayOffset = offset) }
}
