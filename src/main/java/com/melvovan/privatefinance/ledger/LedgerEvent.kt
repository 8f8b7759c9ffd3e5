package com.melvovan.privatefinance.ledger

import kotlinx.serialization.Serializable

/**
 * One line of the event log. type is "account", "draft", "draft_update", "draft_reject",
 * "draft_restore", "draft_confirm", "post", "correct", "revoke" or "restore"; id names the account,
 * draft or entry it acts on, target the entry it posts.
 */
@Serializable
data class LedgerEvent(
    val seq: Long,
    val device: String,
    val at: Long,
    val type: String,
    val id: String,
    val target: String? = null,
    val input: DraftInput? = null,
    val account: AccountSnapshot? = null,
    val source: String? = null,
)
