/*
 * Exercises recognition through MainViewModel without UI. It reads a picked screenshot with local
 * OCR into the editor and covers the model center's remote authorization and budgets. It also
 * covers remote OCR, vision and classify, local weight packs, and switching between saved remote
 * profiles. Tests that need a server pass the processes list to startRecognitionServer, and stop()
 * destroys every process in it after each test. Each remote config change is followed by a fresh
 * probe and authorization before the step that uses it.
 */
package com.melvovan.privatefinance

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionConfig
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import java.io.File
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** J5 capture, J16 model center and J17 remote profiles, through MainViewModel on FinanceApplication. */
@RunWith(AndroidJUnit4::class)
class RecognitionJobsTest {
    private val processes = mutableListOf<Process>()

    @After
    fun stop() = processes.forEach { it.destroy() }

    @Test
    fun screenshotIsReadByLocalOcrAndReviewedIntoTheEditor() {
        val vm = unlockedViewModel()
        vm.setRecognitionExperimentEnabled(true)
        val shot = pickedScreenshot("pay.png", "Starbucks", "RMB -32.50")
        // A plain file path is not a picked document; the capture screen refuses it.
        vm.selectCaptureImage(Uri.fromFile(File("/tmp/pay.png")).toString())
        assertEquals("请选择系统提供的图片", vm.lastMessage)
        // The refused URI leaves captureImage null.
        assertNull(vm.captureImage.value)

        vm.selectCaptureImage(shot.toString())
        // Replays the URI that captureImage now holds, which is the one just selected.
        vm.replaySelectedImage(vm.captureImage.value!!)
        idleUntil(120) { !vm.recognitionReplay.value.running }
        val replay = vm.recognitionReplay.value
        assertNull(replay.error)
        // The recognized text is the assertion message; the raw text contains 32.50, while the
        // final amount is 32.5.
        assertTrue(replay.recognizedText, "32.50" in replay.recognizedText)
        assertEquals(RecognitionVerdict.Financial, replay.finalResult!!.verdict)
        assertEquals("32.5", replay.finalResult!!.fields.amount)

        vm.beginRecognitionReview()
        // Review fills the editor asynchronously, so this waits for editorInput before reading the
        // draft; an edit navigation request is then pending.
        idleUntil { vm.editorInput.value != null }
        val draft = vm.editorInput.value!!
        assertEquals(0, draft.amount.compareTo("32.50".toBigDecimal()))
        assertEquals("expense", draft.transactionType)
        assertEquals("edit", vm.navigationRequest.value)
    }

    @Test
    fun modelCenterProbesAuthorizesRevokesAndManagesWeightPacks() {
        val endpoint = startRecognitionServer(processes)
        val vm = unlockedViewModel()
        vm.setRecognitionExperimentEnabled(true)
        // A wrong token fails the connection test, so there is nothing to authorize.
        vm.probeAndAuthorize(endpoint, "wrong")
        // A failed probe sets remoteSetup.error and leaves the config unauthorized.
        assertTrue(vm.remoteSetup.value.error != null && !vm.remoteConfig.value.authorized)
        vm.probeAndAuthorize(endpoint)
        assertEquals("已授权该服务器和当前来源范围", vm.lastMessage)
        assertTrue(vm.remoteConfig.value.authorized && vm.remoteTokenSaved.value)
        // The authorized server identity is the one the probe reported.
        assertEquals(vm.remoteSetup.value.probed!!.value.server_identity, vm.remoteConfig.value.serverIdentity)
        vm.revokeRemoteAuthorization()
        // Revoking clears the flag both in memory and in the config loaded back from
        // remoteSettings.
        assertFalse(vm.remoteConfig.value.authorized || vm.remoteSettings.loadConfig().authorized)
        vm.setRemoteBudgetPreset(20, 5, 10)
        // A new view model reads the saved preset: 20 requests, 5 vision requests, and 10 shl 20 =
        // 10,485,760 bytes per day.
        with(unlockedViewModel().remoteConfig.value) { assertEquals(Triple(20, 5, 10L shl 20), Triple(requestsPerDay, visionRequestsPerDay, bytesPerDay)) }

        // Local OCR off and nothing remote: a replay has no way to read the image.
        vm.setLocalOcrEnabled(false)
        vm.replaySelectedImage(pickedScreenshot("a.png", "RMB 1.00").toString())
        assertTrue(vm.recognitionReplay.value.error!!.startsWith("当前没有可读取图片的能力"))
        // Remote OCR, then the remote vision model instead, each tested and authorized: the server reads it.
        joinWifi()
        val shot = pickedScreenshot("pay.png", "Starbucks", "Payment RMB 32.50").toString()
        // Two scopes: remote OCR alone, then the vision model alone with OCR off. Each is
        // authorized again and must read 32.50 from the same screenshot.
        for (scope in listOf<(RemoteRecognitionConfig) -> RemoteRecognitionConfig>({ it.copy(allowRemoteOcr = true) }, { it.copy(allowRemoteOcr = false, allowVisionModel = true) })) {
            vm.updateRemoteConfig(scope)
            vm.probeAndAuthorize(endpoint)
            vm.replaySelectedImage(shot)
            idleUntil(120) { !vm.recognitionReplay.value.running }
            assertEquals(vm.recognitionReplay.value.error, "32.50", vm.recognitionReplay.value.finalResult?.fields?.amount)
        }
        // Remote classify: a pending draft without a category gets the server's.
        val draft = vm.services.ledger.withBook {
            createDraft(DraftInput(amount = BigDecimal("18.00"), counterparty = "瑞幸咖啡", sourceAccountId = defaultSourceAccountId("expense", "CNY", "微信")), "screenshot").id
        }
        vm.updateRemoteConfig { it.copy(allowRemoteClassify = true) }
        vm.probeAndAuthorize(endpoint)
        // A progress message comes first, so this waits until it is replaced, then checks the
        // category that was filled in.
        vm.completeDraftCategory(draft)
        idleUntil { vm.lastMessage != "正在通过模型识别分类…" }
        assertEquals("已由模型补全分类：餐饮", vm.lastMessage)
        // Local OCR is switched back on and the flag is checked.
        vm.setLocalOcrEnabled(true)
        assertTrue(vm.localOcrEnabled.value)

        vm.setLocalModelExperimentEnabled(true)
        // Turning on the local model experiment must produce at least one passed gate check naming
        // the engine.
        assertTrue(vm.localModelGateChecks().any { it.passed && it.detail.startsWith("llama.cpp/") })
        vm.importExternalWeightPack(pickedWeightPack("qwen"))
        // Import and selection both finish asynchronously, so each waits for its confirmation
        // message before the next step.
        idleUntil { vm.lastMessage?.startsWith("已导入 qwen 1") == true }
        vm.selectExternalWeightPack("qwen", "1")
        idleUntil { vm.lastMessage == "已选用 qwen 1。" }
        assertTrue(vm.localVisionReady())
        vm.unloadExternalWeightPack()
        // Unloading drops the loaded model, and deleting the pack empties the list once the delete
        // finishes.
        assertFalse(vm.hasLoadedLocalVisionModel())
        vm.deleteExternalWeightPack("qwen", "1")
        idleUntil { vm.externalWeightPacks.value.packs.isEmpty() }
    }

    @Test
    fun switchesTheActiveRemoteProfileAndDeletesAnother() {
        val vm = unlockedViewModel()
        // Setting the endpoint and then a custom model, with a refresh after each, leaves two
        // profiles; the active id is read after each refresh.
        vm.updateRemoteConfig { it.copy(endpoint = "http://127.0.0.1:9/v1") }
        vm.refreshRemoteProfiles()
        val first = vm.remoteActiveId.value
        vm.updateRemoteConfig { it.copy(customModel = true, modelName = "qwen-vl") }
        vm.refreshRemoteProfiles()
        assertEquals(2, vm.remoteProfiles.value.size)
        val second = vm.remoteActiveId.value

        vm.selectRemoteProfile(first)
        assertEquals(first, vm.remoteActiveId.value)
        // Selecting the first profile loads its config back, without the custom model name set for
        // the second.
        assertEquals("", vm.remoteConfig.value.modelName)
        // The active profile is what the settings point at, so deleting it is refused.
        vm.removeRemoteProfile(first)
        // Removing the active first profile is refused, while the inactive second one is removed,
        // leaving only the first.
        vm.removeRemoteProfile(second)
        assertEquals(listOf(first), vm.remoteProfiles.value.map { it.id })
    }
}
