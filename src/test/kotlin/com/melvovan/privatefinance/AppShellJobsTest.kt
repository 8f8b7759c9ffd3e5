package com.melvovan.privatefinance

import android.view.WindowManager
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.melvovan.privatefinance.ui.AtmospherePreset
import com.melvovan.privatefinance.ui.SurfaceStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A tall screen, so the panes fit without scrolling. */
internal const val TALL = "w411dp-h1100dp"

internal val FragmentActivity.vm get() = ViewModelProvider(this)[MainViewModel::class.java]

internal val FragmentActivity.secure get() = window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

/**
 * AndroidX keeps the first AndroidViewModelFactory, and with it the first test's Application, in a
 * static field; a device has one Application, so each test clears it to get its own.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

/** The open device-unlock prompt reports success, as the system does after a PIN or fingerprint. */
internal fun ComposeTestRule.passDeviceAuth(activity: FragmentActivity) {
    waitForIdle()
    val prompt = ViewModelProvider(activity)[BiometricViewModel::class.java]
    val result = BiometricPrompt.AuthenticationResult::class.java
        .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.javaPrimitiveType)
        .apply { isAccessible = true }
        .newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL)
    runOnIdle {
        BiometricViewModel::class.java.getDeclaredMethod("setAuthenticationResult", result.javaClass)
            .apply { isAccessible = true }.invoke(prompt, result)
    }
    waitForIdle()
}

internal fun ComposeTestRule.unlockWithDevice(activity: FragmentActivity) {
    onNodeWithText("解锁").performClick()
    passDeviceAuth(activity)
}

private val inSnackbar = hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion))

/** Lets earlier snackbars time out until the one with text shows. */
internal fun ComposeTestRule.awaitSnackbar(text: String) {
    repeat(8) {
        if (onAllNodes(hasText(text) and inSnackbar).fetchSemanticsNodes().isNotEmpty()) return
        mainClock.advanceTimeBy(4_100)
    }
    onNode(hasText(text) and inSnackbar).assertExists()
}

/** Lets every queued snackbar time out, so none covers the buttons at the bottom. */
internal fun ComposeTestRule.clearSnackbars() = repeat(8) {
    if (onAllNodes(inSnackbar).fetchSemanticsNodes().isNotEmpty()) mainClock.advanceTimeBy(4_100)
}

internal fun ComposeTestRule.openTab(label: String) = onNode(hasText(label) and isSelectable()).performClick()

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TALL)
class AppShellJobsTest {
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun openSettings(row: String) {
        rule.unlockWithDevice(rule.activity)
        rule.openTab("设置")
        rule.onNodeWithText(row).performScrollTo().performClick()
    }

    @Test
    fun opensLockedAndDeviceUnlockShowsTheFourTabs() {
        assertTrue(rule.activity.secure)
        rule.onNodeWithText("私财簿已锁定").assertExists()
        rule.unlockWithDevice(rule.activity)
        rule.onNodeWithText("私财簿已锁定").assertDoesNotExist()
        listOf("总览", "流水", "报表", "设置").forEach { rule.onNode(hasText(it) and isSelectable()).assertExists() }
        rule.openTab("设置")
        rule.onNodeWithText("私财簿 · 1.0", substring = true).performScrollTo().assertExists()
    }

    @Test
    fun screenshotsAllowedAfterDeviceAuthAndLockNowLocks() {
        openSettings("隐私与安全")
        rule.onNodeWithText("本次前台允许截图").performClick()
        rule.passDeviceAuth(rule.activity)
        assertFalse(rule.activity.secure)
        rule.onNodeWithText("本次前台期间允许截图").assertExists()
        rule.onNodeWithText("立即锁定").performClick()
        rule.onNodeWithText("私财簿已锁定").assertExists()
    }

    @Test
    fun appearanceIsPersistedAndTheThemeFollows() {
        val bars = { WindowCompat.getInsetsController(rule.activity.window, rule.activity.window.decorView).isAppearanceLightStatusBars }
        assertFalse(bars())
        openSettings("外观")
        rule.onNodeWithText("纯白").performClick()
        rule.onNodeWithText("Solid").performClick()
        rule.waitForIdle()
        assertTrue(bars())
        val fresh = MainViewModel(rule.activity.getFinanceApp())
        assertEquals(AtmospherePreset.PLAIN_WHITE, fresh.atmospherePreset.value)
        assertEquals(SurfaceStyle.Solid, fresh.surfaceStyle.value)
    }

    @Test
    fun leavingCancelsRecognitionAndRestoresProtectionAndSyncIsScheduled() {
        val work = WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork("finance-webdav-sync").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        openSettings("隐私与安全")
        rule.onNodeWithText("允许截图 10 分钟").performClick()
        rule.passDeviceAuth(rule.activity)
        assertFalse(rule.activity.secure)
        rule.onNodeWithText("允许截图，约 10 分钟后恢复保护").assertExists()
        val activity = rule.activity
        rule.runOnIdle { activity.vm.recognitionReplay.value = MainViewModel.RecognitionReplayUi(running = true) }
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(activity.secure)
        assertFalse(activity.vm.recognitionReplay.value.running)
    }
}
