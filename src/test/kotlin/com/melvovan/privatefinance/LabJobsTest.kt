/*
 * Runs one long end-to-end scenario through MainActivity's Compose UI and its MainViewModel
 * together. Clicks move between screens, while view-model calls on the UI thread start actions and
 * read state, so both views of the same state must agree. The flow unlocks the session and reaches
 * the replay lab from the Settings tab. It then runs the remote-only, on-device-only and standard
 * replays on one picked screenshot. The order matters: remote sources are switched on and
 * authorized before the remote-only replay, and a weight pack is loaded before the on-device
 * replay. The standard replay runs before the cosmetic region is saved.
 */
package com.melvovan.privatefinance

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvovan.privatefinance.recognition.android.AccessibilityDiagnostics
import com.melvovan.privatefinance.recognition.android.HandTestCosmeticRegion
import com.melvovan.privatefinance.recognition.android.PaymentAccessibilityService
import com.melvovan.privatefinance.recognition.core.AccessibilityNodeSnapshot
import com.melvovan.privatefinance.recognition.core.RecognitionStage.TextModel
import com.melvovan.privatefinance.recognition.core.RecognitionStage.VisionModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J20 lab: developer options (the version in the Settings tab), then the three replays, in MainActivity. */
@RunWith(AndroidJUnit4::class)
class LabJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val processes = mutableListOf<Process>()

    @After
    fun stop() = processes.forEach { it.destroy() }

    @Test
    fun sevenVersionTapsOpenTheLabWhoseReplaysRun() {
        // ViewModelProvider returns the instance scoped to this activity, so direct calls on vm
        // act on the same state the screens show.
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        rule.runOnUiThread { vm.unlockSession.unlock() }
        rule.onNodeWithText("设置").performClick()
        val version = rule.onNodeWithText("私财簿 ·", substring = true)
        // This build is experimental (LocalModelProvider.experimentalBuild), so developer options are
        // already on and a tap on the version only says so.
        version.performScrollTo().performClick()
        // The confirmation appears after the tap, so this waits up to 5000 ms for any node with
        // that text.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("开发者选项已开启").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("识别回放与采集测试").performScrollTo().performClick()
        rule.onNodeWithText("标准回放").performClick()
        rule.waitForIdle()
        // A standard replay leaves both the remote-only and the on-device experiment flags off;
        // the later replays are checked for turning each one on.
        assertTrue(!vm.remoteOnlyMode.value && !vm.onDeviceExperimentMode.value)
        rule.runOnUiThread { vm.setRecognitionExperimentEnabled(true) }
        // One screenshot URI, reused by every replay below so the remote, on-device and standard
        // results all come from the same image.
        val shot = pickedScreenshot("pay.png", "Starbucks", "Payment RMB 32.50").toString()

        val endpoint = startRecognitionServer(processes)
        joinWifi()
        // Remote OCR, then the remote vision model instead, switched on in the model center, tested and
        // authorized: the lab's remote-only replay gives the server's candidate.
        for ((switches, stage) in listOf(listOf("远程 OCR") to TextModel, listOf("远程 OCR", "远程视觉模型") to VisionModel)) {
            repeat(2) { rule.onNodeWithText("‹ 返回").performClick() }
            rule.onNodeWithText("模型与识别").performScrollTo().performClick()
            rule.clearSnackbars()
            // A switch carries no text of its own, so it is found as the toggleable node with a
            // sibling showing the label.
            switches.forEach { rule.onNode(isToggleable() and hasAnySibling(hasText(it))).performScrollTo().performClick() }
            // Probing and authorizing is repeated after each change of switches, before the replay
            // that depends on it.
            rule.runOnUiThread { vm.probeAndAuthorize(endpoint) }
            rule.onNodeWithText("‹ 返回").performClick()
            rule.onNodeWithText("识别回放与采集测试").performScrollTo().performClick()
            rule.onNodeWithText("仅远端回放").performClick()
            rule.runOnUiThread {
                vm.replaySelectedImageRemoteOnly(shot)
                // Blocks until the replay reports it is no longer running, with 120 passed as
                // idleUntil's limit.
                idleUntil(120) { !vm.recognitionReplay.value.running }
            }
            val remote = vm.recognitionReplay.value
            // remote.error is the assertion message, so a failure shows the replay's own error
            // text.
            assertTrue(remote.error, vm.remoteOnlyMode.value && remote.remoteResults.isNotEmpty())
            // Amount and stage are checked as one pair: 32.50 must come from the picked text
            // through the stage this pass expects.
            assertEquals("32.50" to stage, remote.finalResult!!.fields.amount to remote.finalResult!!.stage)
        }

        rule.runOnUiThread {
            vm.importExternalWeightPack(pickedWeightPack("qwen"))
            idleUntil { vm.externalWeightPacks.value.packs.isNotEmpty() }
            vm.selectExternalWeightPack("qwen", "1")
            // The on-device replay below needs a loaded local vision model, so this waits until
            // import and selection have finished loading it.
            idleUntil { vm.hasLoadedLocalVisionModel() }
        }
        rule.onNodeWithText("‹ 返回").performClick()
        rule.onNodeWithText("仅端侧回放").performScrollTo().performClick()
        rule.runOnUiThread {
            vm.replaySelectedImageOnDeviceExperiment(shot)
            idleUntil(120) { !vm.recognitionReplay.value.running }
            // Both the view model's mode and the replay result must be marked as an on-device
            // experiment.
            assertTrue(vm.onDeviceExperimentMode.value && vm.recognitionReplay.value.onDeviceExperiment)
            assertEquals("llama.cpp/qwen2.5-vl-1", vm.recognitionReplay.value.localVisionResult?.engineVersion)
            // An on-device experiment result is isolated: it cannot be booked.
            vm.beginRecognitionReview()
            assertEquals("仅端侧实验结果已隔离，不能进入核对记账或正式学习；请新建一笔手工账目。", vm.lastMessage)

            // Cosmetic region, in the pixels of the last standard replay's image: a negative corner is
            // refused by the region's own check; a valid one is saved.
            vm.replaySelectedImage(shot)
            idleUntil(120) { !vm.recognitionReplay.value.running }
            // Left -1 with top 0 fails the non-negative corner check and nothing is saved.
            vm.setCosmeticLeftInput("-1"); vm.setCosmeticTopInput("0"); vm.setCosmeticAnchorInput("支付成功")
            vm.saveHandTestCosmeticRegion()
            assertEquals("左上角坐标不能为负", vm.lastMessage)
            vm.setCosmeticLeftInput("4")
            vm.saveHandTestCosmeticRegion()
            // Only left changes to 4, so the saved region is (4, 0) with the same anchor text.
            assertEquals(HandTestCosmeticRegion(4, 0, "支付成功"), vm.similarLiveSuppress.value.savedRegion)

            // Accessibility allowlist: a blank package is refused, an added one is read by the service.
            vm.setAccessibilityExperimentEnabled(true)
            vm.setAllowlistPackageInput(" ")
            vm.addAccessibilityAllowlistPackage()
            assertEquals("请填写要许可的包名", vm.lastMessage)
            vm.setAllowlistPackageInput("com.pay.allowed")
            vm.addAccessibilityAllowlistPackage()
            // After a successful add, the package is the single consent, it is allowed, and the
            // input field is cleared.
            assertTrue(vm.accessibilityExperiment.value.sourceConsents.single().allowed && vm.allowlistPackageInput.value == "")
            // Records one observation from the allowlisted package with two nodes, an anchor text
            // and ¥12.50.
            AccessibilityDiagnostics.record(PaymentAccessibilityService.observe("com.pay.allowed", "PayResultActivity", true, false,
                setOf("ab12"), 7, true, false, 1L) { listOf(AccessibilityNodeSnapshot("支付成功"), AccessibilityNodeSnapshot("¥12.50")) })
            vm.refreshAccessibilityHandTest()
            // Refreshing the hand test reads that amount back as 12.5, without its trailing zero.
            assertEquals("12.5", vm.accessibilityHandTest.value!!.resultAmount)
        }
    }
}
