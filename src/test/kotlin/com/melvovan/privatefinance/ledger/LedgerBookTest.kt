/*
 * Exercises LedgerBook over a JsonlEventLog in a fresh temporary directory. The tests cover
 * balanced postings, the draft lifecycle, revoking and correcting entries, reconciliation,
 * duplicate refusal, replaying the log into a second book, LedgerStore revisions and CSV export.
 * Each test instance gets a new directory and default account set, and wechat and card are
 * resolved from those defaults. Balances are compared as BigDecimal with assertEquals, which
 * checks scale, so -32.00 and -32 are different expected values.
 */
package com.melvovan.privatefinance.ledger

import com.melvovan.privatefinance.quick.QuickDraft
import java.io.File
import java.math.BigDecimal
import java.nio.file.Files
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LedgerBookTest {
    private val root: File = Files.createTempDirectory("ledger").toFile()
    private val book = LedgerBook("device-a", JsonlEventLog(root)).apply { ensureDefaultAccounts() }
    /**
     * The default source account for CNY expenses over the 微信 channel, created by
     * ensureDefaultAccounts.
     */
    private val wechat = book.defaultSourceAccountId("expense", "CNY", "微信")
    /**
     * first throws if no account is named 信用卡, so this setup depends on that default account
     * existing.
     */
    private val card = book.accounts.values.first { it.name == "信用卡" }.id

    private fun lunch(amount: String = "32.00", at: String = "2026-03-01T12:00:00Z") =
        QuickDraft(at, "expense", amount, "CNY", "午饭", "餐饮")

    /**
     * Builds a DraftInput directly with a raw BigDecimal, bypassing the text parsing path. The
     * amount keeps the scale it was given.
     */
    private fun input(amount: String, account: String = wechat) =
        DraftInput(transactionType = "expense", amount = BigDecimal(amount), category = "餐饮", sourceAccountId = account)

    @Test fun manualEntryPostsBalancedLegs() {
        val entry = LedgerIntake.postManual(book, lunch(), wechat)
        // Postings must sum to zero. stripTrailingZeros makes a sum such as 0.00 compare equal to
        // ZERO.
        assertEquals(BigDecimal.ZERO, entry.postings.fold(BigDecimal.ZERO) { sum, posting -> sum + posting.amount }.stripTrailingZeros())
        // The source account is credited, so its native balance drops by the expense amount.
        assertEquals(BigDecimal("-32.00"), book.nativeBalance(wechat))
        assertEquals("支出:餐饮", entry.postings.single { it.amount.signum() > 0 }.account.name)
        // An expense without a category is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { book.post(input("5").copy(category = null)) }
    }

    @Test fun draftIsConfirmedRejectedAndRestored() {
        val kept = LedgerIntake.ingest(book, lunch(), "notification", wechat)!!
        val dropped = LedgerIntake.ingest(book, lunch("18.00"), "notification", card)!!
        // Ingested drafts leave balances untouched until they are confirmed.
        assertEquals(BigDecimal.ZERO, book.nativeBalance(wechat))
        val entry = book.confirmDraft(kept.id)
        assertEquals("confirmed", book.drafts.getValue(kept.id).status)
        assertEquals(kept.id, entry.draftId)
        assertEquals(BigDecimal("-32.00"), book.nativeBalance(wechat))
        book.rejectDraft(dropped.id)
        assertTrue(book.pendingDrafts().isEmpty())
        // A rejected draft cannot be confirmed, but restoreDraft returns it to the pending list.
        assertThrows(IllegalArgumentException::class.java) { book.confirmDraft(dropped.id) }
        book.restoreDraft(dropped.id)
        assertEquals(listOf(dropped.id), book.pendingDrafts().map { it.id })
    }

    @Test fun entryIsRevokedAndRestored() {
        val entry = LedgerIntake.postManual(book, lunch(), wechat)
        book.revokeEntry(entry.id)
        // Revocation is recorded as a later event in revokedByEventSeq rather than a deletion,
        // which is what lets restoreEntry bring the balance back.
        assertNotNull(book.entries.getValue(entry.id).revokedByEventSeq)
        assertEquals(BigDecimal.ZERO, book.nativeBalance(wechat))
        assertThrows(IllegalArgumentException::class.java) { book.revokeEntry(entry.id) }
        book.restoreEntry(entry.id)
        assertEquals(BigDecimal("-32.00"), book.nativeBalance(wechat))
    }

    @Test fun correctionReplacesTheEntryInItsHistory() {
        val entry = book.post(input("32"))
        // inputForEntry recovers the DraftInput behind the entry. The copy moves the amount to 45
        // and the account to the card.
        val corrected = book.correctEntry(entry.id, book.inputForEntry(entry.id).copy(amount = BigDecimal("45"), sourceAccountId = card))
        assertEquals(listOf(corrected.id), book.activeEntries().map { it.id })
        // The correction keeps the original entry's fingerprint and moves the whole amount off the
        // 微信 account.
        assertEquals(entry.fingerprint, corrected.fingerprint)
        assertEquals(BigDecimal.ZERO, book.nativeBalance(wechat))
        assertEquals(BigDecimal("-45"), book.nativeBalance(card))
        // Once replaced, the old id can no longer be corrected.
        assertThrows(IllegalArgumentException::class.java) { book.correctEntry(entry.id, input("1")) }
    }

    @Test fun reconcilingSetsTheBalanceWithoutIncomeOrExpense() {
        book.post(input("32"))
        // With -32 already booked, reaching 100.00 needs an adjustment of +132 on the 微信 account.
        val adjustment = book.reconcileAccount(wechat, BigDecimal("100.00"), System.currentTimeMillis())
        assertNotNull(adjustment)
        assertEquals(BigDecimal("100.00"), book.nativeBalance(wechat))
        // The balance already equals 100 by value, so no adjustment is made and null is returned.
        assertNull(book.reconcileAccount(wechat, BigDecimal("100"), System.currentTimeMillis()))
        // The adjustment counts as neither income nor expense, so month expense stays 32.00,
        // income stays 0.00, and the 3100 budget leaves 3100 − 32 = 3068.00.
        val state = LedgerUi.from(book, null, BigDecimal("3100"))
        assertEquals("32.00", state.monthExpense)
        assertEquals("0.00", state.monthIncome)
        assertEquals("3068.00", state.budgetLeft)
        book.revokeEntry(adjustment!!)
        assertEquals(BigDecimal("-32"), book.nativeBalance(wechat))
    }

    @Test fun duplicateFingerprintsAreRefused() {
        assertNotNull(LedgerIntake.ingest(book, lunch(), "notification", wechat))
        // The same draft, channel and time produce the same fingerprint, so ingest returns null.
        // The same draft five minutes later counts as new.
        assertNull(LedgerIntake.ingest(book, lunch(), "notification", wechat))
        assertNotNull(LedgerIntake.ingest(book, lunch(at = "2026-03-01T12:05:00Z"), "notification", wechat))
        // An explicit idempotencyKey blocks a second draft with another id until the first is
        // rejected. After that, the key may be reused.
        val capture = input("9").copy(idempotencyKey = "capture:abc")
        book.createDraft(capture, "截图识别")
        assertThrows(IllegalArgumentException::class.java) { book.createDraft(capture.copy(id = "other"), "截图识别") }
        book.rejectDraft(capture.id)
        book.createDraft(capture.copy(id = "other"), "截图识别")
    }

    @Test fun bookRebuiltFromItsLogEqualsTheOneThatWroteIt() {
        val entry = LedgerIntake.postManual(book, lunch(), wechat)
        book.correctEntry(entry.id, book.inputForEntry(entry.id).copy(amount = BigDecimal("30.50")))
        val draft = LedgerIntake.ingest(book, lunch("12.00"), "notification", card)!!
        book.updateDraft(draft.id, draft.input.copy(category = "交通"))
        book.confirmDraft(draft.id)
        LedgerIntake.ingest(book, lunch("7.00"), "notification", wechat)!!.let { book.rejectDraft(it.id) }
        book.reconcileAccount(card, BigDecimal("-500"), 0L)
        book.upsertAccount(book.accounts.getValue(card).copy(name = "招行信用卡"))
        // A second book with another device id replays the same directory's log. Equal accounts,
        // entries and drafts show that each mutation above was written as events, including the
        // correction, update, rejection, reconciliation and rename.
        val rebuilt = LedgerBook("device-b", JsonlEventLog(root)).apply { rebuildFromLog() }
        assertEquals(book.accounts, rebuilt.accounts)
        assertEquals(book.entries, rebuilt.entries)
        assertEquals(book.drafts, rebuilt.drafts)
    }

    @Test fun storeWritesMoveTheRevisionTheScreensFollow() {
        val store = LedgerStore(book)
        val before = store.revisions.value
        // peek reads without moving the revision. withBook moves it forward, and that counter is
        // what the screens follow.
        store.peek { book -> book.activeEntries() }
        assertEquals(before, store.revisions.value)
        store.withBook { LedgerIntake.postManual(this, lunch(), wechat) }
        assertTrue(store.revisions.value > before)
    }

    @Test fun csvListsActiveEntriesWithQuotedCells() {
        // The note contains a comma and double quotes to exercise CSV quoting.
        LedgerIntake.postManual(book, QuickDraft("2026-03-02T09:30:00Z", "income", "8000.00", "CNY", "公司", "工资", "三月, \"奖金\""), wechat)
        val revoked = LedgerIntake.postManual(book, lunch(), wechat)
        book.revokeEntry(revoked.id)
        // A transfer at epoch zero sets both source and destination and has no category.
        book.post(DraftInput(occurredAt = 0L, transactionType = "transfer", amount = BigDecimal("100"), sourceAccountId = wechat, destinationAccountId = card))
        // The revoked lunch is absent, and the epoch-zero transfer is listed before the later
        // income. A cell containing a comma is wrapped in quotes, with inner quotes doubled.
        assertEquals(
            "日期,类型,金额,币种,分类,账户,转入账户,对方,备注\n" +
                "1970-01-01 00:00,转账,100,CNY,,微信,信用卡,,\n" +
                "2026-03-02 09:30,收入,8000.00,CNY,工资,微信,,公司,\"三月, \"\"奖金\"\"\"\n",
            LedgerExport.csv(book, ZoneOffset.UTC),
        )
    }
}
