/*
 * Compose screens for adding a transaction from a screenshot and for editing real money accounts,
 * all reading state from and sending actions to MainViewModel. CapturePane lets the user pick an
 * image and decodes a preview from RemoteImagePreprocessor's bytes. Only once that preview exists
 * does it show the access notice, the start button and, after recognition finishes, the results
 * and review entry points. CaptureResultSummary renders one RecognitionResult, and
 * CaptureSourceCard lets a review form show the original screenshot on demand. AccountsPane holds
 * a local edit form and clears it through the callback given to vm.saveAccount.
 */
package com.melvovan.privatefinance.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.melvovan.privatefinance.MainViewModel
import com.melvovan.privatefinance.recognition.android.CaptureCandidateReview
import com.melvovan.privatefinance.recognition.android.RemoteImagePreprocessor
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.TransactionDirection
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CapturePane(vm: MainViewModel) {
    val context = LocalContext.current
    val image = vm.captureImage.value
    val replay = vm.recognitionReplay.value
    // The access flags (usesRemote, sendsImage, localOcr, canReadImage) choose the notice text and
    // the start button below; local OCR counts only when it is both bundled and switched on.
    val access = vm.remoteConfig.value.selectedImageAccess(vm.localOcrAvailable && vm.localOcrEnabled.value)
    val localVisionReady = vm.localVisionReady()
    // The picker returns null when the user cancels, which leaves the current image untouched; a
    // chosen URI is stored as a string.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        if (it != null) vm.selectCaptureImage(it.toString())
    }
    // preview and previewError are keyed on image, so picking a new image clears both; details is
    // not keyed, so the open or closed state carries over between images.
    val preview = remember(image) { mutableStateOf<Bitmap?>(null) }; val previewError = remember(image) { mutableStateOf<String?>(null) }; val details = remember { mutableStateOf(false) }
    // The preview decodes the same preprocessed bytes the recognizer may send, off the main
    // thread. A null decode is turned into an exception so it shows the same message as a read
    // failure. CancellationException is rethrown so that switching images or leaving the screen
    // cancels quietly instead of showing an error.
    LaunchedEffect(image) { if (image != null) try { val bytes = RemoteImagePreprocessor(context).prepare(image); preview.value = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("图片无法解码") } } catch (e: CancellationException) { throw e } catch (_: Exception) { previewError.value = "图片无法读取或超过限制，请重新选择" } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        FinanceText("从截图补一笔", style = MaterialTheme.typography.headlineSmall)
        FinanceText("选择一张交易截图，识别后核对金额、日期与实际付款账户。图片不会保存进账本。")
        // Disabled while recognition runs so the image cannot change under an active replay.
        FinanceButton({ picker.launch(arrayOf("image/*")) }, enabled=!replay.running, text = if (image == null) "选择截图" else "换一张截图")
        preview.value?.let { Image(it.asImageBitmap(), "本次待识别截图，请检查是否含无关内容", Modifier.fillMaxWidth().heightIn(max = 320.dp)) }
        previewError.value?.let { FinanceText(it, color = MaterialTheme.colorScheme.error); if (!replay.running) FinanceButton({ vm.openComposer() }, primary = false, text = "改为手动记账") }
        // Recognition controls need a decoded preview as well as an image; after a failed decode
        // only the error and the manual fallback remain.
        if (image != null && preview.value != null) {
            if (access.usesRemote) FinancePanel(Modifier.fillMaxWidth()) { FinanceText("本次可能发送到 ${vm.remoteConfig.value.endpoint}"); FinanceText(if (access.sendsImage) "允许发送以上整张处理后的截图及识别文字。请在相册裁掉无关信息后再选择。" else "仅允许发送识别文字，不发送图片。"); FinanceButton({ vm.revokeRemoteAuthorization() }, primary = false, text = if (access.localOcr) "撤销远程授权，使用本地识别" else "撤销远程授权") }
            else FinanceText(if (access.localOcr) "本次使用本地文字识别，不发送到模型服务。" else if (localVisionReady) "端侧视觉模型已加载。远程层未启用或未补全时，会在本机生成待核对候选。" else "尚未启用可读取图片的识别方式，也可以直接手动填写。")
            // The start button further down stays disabled until this experiment flag is on.
            if (!vm.recognitionExperimentEnabled.value) FinanceButton({ vm.setRecognitionExperimentEnabled(true) }, text="开启截图识别")
            if (vm.localOcrAvailable && !vm.localOcrEnabled.value) FinanceButton({ vm.setLocalOcrEnabled(true) }, primary=false, text="开启本地文字识别")
            if (!vm.localOcrAvailable) FinanceText("此版本未包含本地 OCR；可在模型中心配置视觉模型，或使用实验版。")
            // When neither a readable image route nor local vision is ready, navigation to the
            // "models" route replaces the start button.
            if (!access.canReadImage && !localVisionReady) FinanceButton({ vm.navigate("models") }, text = "配置模型与识别")
            else FinanceButton({ vm.replaySelectedImage(image) }, enabled = !replay.running && vm.recognitionExperimentEnabled.value, text = if (replay.running) "正在识别…" else if (access.usesRemote) "按以上范围开始识别" else if (localVisionReady) "开始端侧视觉回放" else "开始本地识别")
        }
        // Only the wait is cancelled here; the earlier buttons for manual entry stay reachable.
        if (replay.running) { LinearProgressIndicator(Modifier.fillMaxWidth()); FinanceText("正在读取截图或等待模型结果。可停止等待后手动填写。"); FinanceButton({ vm.cancelCaptureRecognition() }, primary = false, text = "停止等待") }
        replay.error?.let { FinanceText("$it；可重试或手动补全。", color = MaterialTheme.colorScheme.error) }
        // Remote messages are held back until the run ends, as are the results below.
        if (!replay.running) replay.remoteMessages.forEach { FinanceText(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        if (!replay.running && image != null && preview.value != null) {
            val result = replay.finalResult
            if (result?.fields != null) CaptureResultSummary(result)
            // Only candidates with a Financial verdict count. For example, 3 financial and 1
            // non-financial candidate give the heading "3 笔" and three panels; with a single
            // financial candidate no list is shown.
            val financialCandidates = replay.candidates.filter { it.result.verdict == RecognitionVerdict.Financial }
            if (financialCandidates.size > 1) {
                FinanceText("识别到 ${financialCandidates.size} 笔独立交易，请逐笔核对：", style = MaterialTheme.typography.titleSmall)
                financialCandidates.forEach { candidate ->
                    val f = candidate.result.fields
                    FinancePanel(Modifier.fillMaxWidth()) {
                        FinanceText("候选 ${candidate.id}")
                        FinanceText("金额：${f.amount ?: "待填写"} ${f.currency ?: "币种待核对"} · ${when(f.direction){TransactionDirection.Expense->"支出";TransactionDirection.Income->"收入";TransactionDirection.Transfer->"转账";TransactionDirection.Refund->"退款";TransactionDirection.Unknown->"方向待确认"}}")
                        FinanceText("商户 / 交易对象：${f.counterparty ?: "待填写"}")
                        // Any admission other than ConfirmedCny warns. A null currency asks for
                        // confirmation as RMB, and any other value is flagged as non-RMB.
                        if (CaptureCandidateReview.currencyAdmission(f.currency) != CaptureCandidateReview.CurrencyAdmission.ConfirmedCny)
                            FinanceText(if (f.currency == null) "该候选未标注币种，请确认为人民币后再记账" else "该候选不是人民币，请手工核实币种",color=MaterialTheme.colorScheme.error)
                        FinanceButton({ vm.beginRecognitionReview(candidate.id) }, text = "核对这一笔")
                    }
                }
            }
            // With no candidate id, review starts from the final result. The label reads "manual
            // entry" when there is no result, and "first one" when several candidates were listed.
            FinanceButton({ vm.beginRecognitionReview() }, text = if (result?.fields == null) "直接手动填写" else if (financialCandidates.size > 1) "核对第一笔" else "核对并补全这笔账")
            FinanceButton({ details.value = !details.value }, primary = false, text = if (details.value) "收起识别详情" else "查看识别详情")
            // Shows the raw recognized text, or a placeholder when it is blank, plus the missing
            // and conflicting field names joined with "、".
            if (details.value) { FinanceText(replay.recognizedText.ifBlank { "暂无识别文字" }); result?.let { FinanceText("待补：${it.missing.joinToString("、")}\n冲突：${it.conflicts.joinToString("、")}") } }
        }
    }
}

@Composable
fun CaptureResultSummary(result: RecognitionResult) {
    val fields = result.fields
    FinancePanel(Modifier.fillMaxWidth()) {
        // NonFinancial and Error get their own headings; every other verdict is shown as an
        // unbooked result.
        FinanceText(when(result.verdict){RecognitionVerdict.NonFinancial->"未识别为交易，仍可手动核对";RecognitionVerdict.Error->"识别未完成，可手动补全"; else->"识别结果 · 尚未入账"}, style=MaterialTheme.typography.titleMedium)
        FinanceText("金额：${fields.amount ?: "待填写"} ${fields.currency ?: "币种待核对"}")
        FinanceText("方向：${when(fields.direction){TransactionDirection.Expense->"支出";TransactionDirection.Income->"收入";TransactionDirection.Transfer->"转账";TransactionDirection.Refund->"退款";TransactionDirection.Unknown->"待确认"}}")
        FinanceText("商户 / 交易对象：${fields.counterparty ?: "待填写"}")
        // The three-valued flag maps true, false and null to separate prompts, so an unknown
        // status is never shown as success.
        FinanceText("交易状态：${when(fields.transactionSucceeded){true->"识别为成功，请对照截图";false->"识别为未成功，请确认是否确实产生收支";null->"待核对"}}")
        if (result.conflicts.isNotEmpty()) FinanceText("存在信息冲突，请对照原图核对", color=MaterialTheme.colorScheme.error)
        FinanceText("日期与实际资金账户尚需核对，截图识别不会自动记账。")
    }
}

/**
 * The date reminder is shown even without an image ref; the toggle and image appear only when a
 * ref exists.
 */
@Composable
fun CaptureSourceCard(imageRef: String?) {
    // Keyed on imageRef, so a different screenshot starts collapsed.
    val visible = remember(imageRef) { mutableStateOf(false) }
    FinanceText("截图日期尚未自动提取，初始日期默认为今天；请核对日期与实际资金账户。")
    if (imageRef == null) return
    FinanceButton({ visible.value = !visible.value }, primary=false, text = if (visible.value) "收起原截图" else "对照原截图")
    if (visible.value) {
        val ctx = LocalContext.current
        // These states are remembered inside the visible branch, so collapsing forgets them and
        // reopening loads the image again.
        val bitmap = remember(imageRef) { mutableStateOf<Bitmap?>(null) }
        val failed = remember(imageRef) { mutableStateOf(false) }
        LaunchedEffect(imageRef) {
            // Unlike the preview in CapturePane, a null decode here just sets failed, with no
            // exception thrown.
            try { val bytes = RemoteImagePreprocessor(ctx).prepare(imageRef); bitmap.value = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }; failed.value = bitmap.value == null }
            catch (e: CancellationException) { throw e }
            catch (_: Exception) { failed.value = true }
        }
        // The height follows the bitmap's ratio; for example 1080×2400 gives 0.45, so the height
        // is the width divided by 0.45.
        bitmap.value?.let { Image(it.asImageBitmap(), "原交易截图，仅用于本地核对", Modifier.fillMaxWidth().aspectRatio(it.width.toFloat() / it.height)) }
        // Three states: failure message, progress bar while the bitmap is still null, or the
        // image.
        if (failed.value) FinanceText("原图暂时无法读取，请按已知交易信息核对；当前填写内容会保留。")
        else if (bitmap.value == null) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

@Composable fun AccountsPane(vm: MainViewModel) {
    // selected holds the edited account id; null means the form creates a new account.
    val selected = remember { mutableStateOf<String?>(null) }; val name = remember { mutableStateOf("") }; val liability = remember { mutableStateOf(false) }; val balance = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        FinanceText("真实资金账户", style = MaterialTheme.typography.headlineSmall)
        FinanceText("微信与支付宝是支付渠道；绑定银行卡付款时，请选择银行卡。信用卡还款使用转账，不计为再次消费。")
        // Tapping an account loads its name, its liability flag (kind == "liability") and its
        // current balance into the form. Liability accounts show the amount owed in the label, and
        // others show a.native as it is.
        vm.ledgerUi.value.accounts.forEach { a -> FinanceButton({ selected.value=a.id; name.value=a.name; liability.value=a.kind=="liability"; balance.value=vm.accountBalance(a.id) }, primary=selected.value==a.id, text="${a.name} · ${if(a.kind=="liability")"已欠 ¥ ${vm.accountBalance(a.id)}" else a.native}") }
        FinanceButton({ selected.value=null; name.value=""; balance.value=""; liability.value=false }, primary=false, text="新增账户")
        FinanceField(name.value,{name.value=it},"账户名称")
        // The kind chips appear only for new accounts, so an existing account's kind cannot be
        // switched here.
        if (selected.value == null) Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){ FilterChip(selected=!liability.value,onClick={liability.value=false},label={Text("资产账户")}); FilterChip(selected=liability.value,onClick={liability.value=true},label={Text("信用卡 / 负债")}) }
        FinanceField(balance.value,{balance.value=it},if(liability.value)"当前已欠金额（多还款填负数，可留空）" else "当前实际余额（可留空）")
        FinanceText("填写余额会记录核对差额，不计入收入或支出。留空只保存名称。请先检查是否还有未入账交易。")
        // The preview appears only when editing and the input parses as a decimal. "1200.50" shows
        // old → 1200.50, while blank or non-numeric input shows nothing.
        selected.value?.let { id -> balance.value.toBigDecimalOrNull()?.let { FinanceText("余额核对：${vm.accountBalance(id)} → ${balance.value}") } }
        // The reset lambda is passed as saveAccount's callback, so the form clears only when the
        // view model calls it. The button is disabled while loading.
        FinanceButton({vm.saveAccount(selected.value,name.value,liability.value,balance.value){selected.value=null;name.value="";balance.value="";liability.value=false}},enabled=!vm.loading.value,text=if(balance.value.isBlank()) "保存账户" else "保存并核对余额")
    }
}
