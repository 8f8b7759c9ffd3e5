package com.melvovan.privatefinance

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.ledger.ensureDefaultAccounts
import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.ui.SurfaceStyle
import java.math.BigDecimal
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
  companion object {
    private const val KEY_BUDGET = "budget_variable_month_cny"
    private const val KEY_SURFACE_STYLE = "surface_style"
  }

  private val services: AppServices = AppRuntime.services(application)
  private val feedback = UiFeedbackState(viewModelScope)
  private val unlockSession: UnlockSessionState = AppRuntime.session
  private val loading: State<Boolean> = feedback.loading
  private val budgetText: MutableState<String> = mutableStateOf("")
  private val surfaceStyle: MutableState<SurfaceStyle> = mutableStateOf(readSurfaceStyle(services.settings))

  /** 演示账本（覆盖记、收、消息采集入账)。 */
  fun seedDemoIfEmpty() {
    // Seeding runs only when the book has neither active entries nor pending drafts, so later
    // calls skip straight to reloading the budget and refreshing.
    if (!services.ledger.peek { activeEntries().isNotEmpty() || pendingDrafts().isNotEmpty() }) {
      services.settings.put(KEY_BUDGET, "3100.00")
      services.ledger.withBook {
        ensureDefaultAccounts()
        val now = Instant.now()
        val wechat = defaultSourceAccountId("expense", "CNY", "\u5fae\u4fe1")
        // first throws NoSuchElementException when no account has that name; ensureDefaultAccounts
        // runs before these lookups.
        val card = accounts.values.first { a -> a.name == "\u4fe1\u7528\u5361" }.id
        val bank = accounts.values.first { a -> a.name == "\u94f6\u884c\u5361" }.id
        // 手记：支出（微信）。
        LedgerIntake.postManual(
          this, QuickDraft(now.minus(3, ChronoUnit.HOURS).toString(), "expense", "32.00", "CNY", "\u5348\u996d", "\u9910\u996e"), wechat,
        )
        LedgerIntake.postManual(
          this, QuickDraft(now.minus(2, ChronoUnit.HOURS).toString(), "expense", "38.50", "CNY", "\u745e\u5e78\u5496\u5561", "\u9910\u996e"), card,
        )
        // 手记：收入（银行卡，工资）。
        fun demoIncome(daysAgo: Long, amount: String) {
          LedgerIntake.postManual(this, QuickDraft(now.minus(daysAgo, ChronoUnit.DAYS).toString(), "income", amount, "CNY", "\u5de5\u8d44", "\u5de5\u8d44"), bank)
        }
        // 手记：支出，可指定付款账户（默认微信）。
        fun demoExpense(daysAgo: Long, amount: String, merchant: String, category: String, source: String = wechat) {
          LedgerIntake.postManual(this, QuickDraft(now.minus(daysAgo, ChronoUnit.DAYS).toString(), "expense", amount, "CNY", merchant, category), source)
        }
        demoIncome(1, "8000.00")
        demoExpense(1, "46.00", "地铁与打车", "交通")
        demoExpense(1, "128.00", "生活用品", "日用")
        demoExpense(2, "76.80", "朋友聚餐", "餐饮", card)
        demoExpense(0, "52.00", "电影", "\u5a31\u4e50")
        demoExpense(1, "219.00", "秋季外套", "购物", card)
        demoExpense(2, "24.00", "早餐", "餐饮")
        demoExpense(12, "380.00", "体检", "医疗", card)
        demoExpense(18, "680.00", "短途旅行", "\u5a31\u4e50", card)
        // Income and rent pairs fall on days 35/36, 65/66, 95/96, 125/126 and 155/156, a 30-day
        // step.
        demoIncome(35, "7800.00"); demoExpense(36, "2650.00", "房租", "\u4f4f\u623f", bank)
        demoExpense(43, "420.00", "日常购物", "购物", card)
        demoIncome(65, "8000.00"); demoExpense(66, "2650.00", "房租", "\u4f4f\u623f", bank)
        demoExpense(74, "560.00", "周末出行", "交通", card)
        demoIncome(95, "7600.00"); demoExpense(96, "2650.00", "房租", "\u4f4f\u623f", bank)
        demoExpense(108, "790.00", "数码配件", "购物", card)
        demoIncome(125, "7800.00"); demoExpense(126, "2650.00", "房租", "\u4f4f\u623f", bank)
        demoExpense(138, "320.00", "看牙", "医疗", card)
        demoIncome(155, "7600.00"); demoExpense(156, "2650.00", "房租", "\u4f4f\u623f", bank)
        demoExpense(167, "460.00", "演出门票", "\u5a31\u4e50", card)
        // 消息采集：一条外卖入待确认。
        LedgerIntake.ingest(this, QuickDraft(now.minus(20, ChronoUnit.MINUTES).toString(), "expense", "28.00", "CNY", "\u5916\u5356", "\u9910\u996e"), "notification", wechat)
      }
    }
    // Runs whether or not seeding happened.
    budgetText.value = services.settings.get(KEY_BUDGET).orEmpty()
    refreshLedger()
  }

  fun syncNow() {
    runTask("\u5df2\u540c\u6b65\u5230\u7fa4\u6656") {
      withContext(Dispatchers.IO) {
        // Upload runs only if sync returns without throwing.
        services.sync.sync()
        services.backup.uploadSnapshot()
      }
    }
  }

  fun restoreNow() {
    runTask("\u5df2\u4ece\u7fa4\u6656\u6062\u590d\u8d26\u672c") {
      withContext(Dispatchers.IO) {
        val result = services.backup.restoreLatest()
        if (result == null) {
          postMessage("群晖桶内暂无备份")
          // Exits only the IO block, so the refresh is skipped when there is no backup.
          return@withContext
        }
        refreshLedger()
      }
    }
  }

  /**
   * Null when the setting is unset or not a number.
   */
  private fun currentBudget(): BigDecimal? = services.settings.get(KEY_BUDGET)?.toBigDecimalOrNull()

  private fun runTask(
    success: String,
    announce: Boolean = true,
    onFinished: () -> Unit = {},
    block: suspend () -> Unit,
  ) {
    // A second request while one is loading is dropped, but onFinished still fires so the caller's
    // pending state clears.
    if (loading.value) {
      onFinished()
      return
    }
    if (unlockSession.locked.value) {
      postMessage("\u8bf7\u5148\u89e3\u9501\u518d\u4fdd\u5b58")
      onFinished()
      return
    }
    unlockSession.noteActivity()
    viewModelScope.launch {
      try {
        feedback.runTask(success, announce = announce, block = block)
      } finally {
        onFinished()
      }
    }
  }

  internal fun saveSurfaceStyle(style: SurfaceStyle) {
    // Persisted before the state change, so the in-memory style never leads the stored one.
    services.settings.put(KEY_SURFACE_STYLE, style.id)
    surfaceStyle.value = style
  }
}
