/*
 * Hosts the app's Compose UI behind a device-unlock gate and keeps the window screenshot-protected
 * by default. Demo-capture mode needs a debuggable build plus an intent extra; outside it,
 * FLAG_SECURE is set on create. A shared image URI is stored until the session is unlocked and
 * then handed to the view model. Screenshot permission goes through requestScreenshotAccess: the
 * authorization gate issues a request, a BiometricPrompt confirms the user, and the gate must
 * accept the request before the caller's action runs, which may lift FLAG_SECURE. onStop and the
 * Handler expiry both restore protection and publish the session's new snapshot into Compose
 * state.
 */
package com.melvovan.privatefinance

import android.content.ContentResolver
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melvovan.privatefinance.security.ScreenshotAccessSession
import com.melvovan.privatefinance.security.ScreenshotAuthorizationGate
import com.melvovan.privatefinance.ui.FinanceTheme
import com.melvovan.privatefinance.ui.LocalSurfaceStyle

class MainActivity : FragmentActivity() {
    private val viewModel: MainViewModel by viewModels()
    private val screenshotAccess = ScreenshotAccessSession()
    private val screenshotAuthorization = ScreenshotAuthorizationGate()
    /**
     * Compose-observable copy of the session snapshot; every change to screenshotAccess is written
     * here too, or the UI would keep showing the old access state.
     */
    private val screenshotAccessState = mutableStateOf(screenshotAccess.snapshot())
    private val screenshotHandler = Handler(Looper.getMainLooper())
    /**
     * Posted only by allowScreenshotsForTenMinutes, and removed before each new grant, restore or
     * destroy, so at most one expiry is pending.
     */
    private val expireScreenshotAccess = Runnable { restoreScreenshotProtection() }
    private var demoCapture = false
    /**
     * A getter, so each read goes through the view model rather than a copy held by the activity.
     */
    private val sharedImagePending get() = viewModel.incomingSharedImage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Both conditions are required, so an intent extra alone never turns off screen protection
        // in a non-debuggable build.
        demoCapture = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
            intent.getBooleanExtra(EXTRA_DEMO_CAPTURE, false)
        // 默认阻止截图和最近任务预览。
        if (!demoCapture) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        if (demoCapture) viewModel.seedDemoIfEmpty()
        // Demo mode starts unlocked unless EXTRA_DEMO_LOCK asks for the lock screen.
        if (demoCapture && !intent.getBooleanExtra(EXTRA_DEMO_LOCK, false)) {
            viewModel.unlockSession.unlock()
        }
        viewModel.initializeComposer(intent.action)
        // Only on a fresh start, so a recreated activity does not read the same intent's image
        // again.
        if (savedInstanceState == null) readSharedImage(intent)
        setContent {
            val locked by viewModel.unlockSession.locked
            // 共享图片在解锁前暂存，解锁后再交给 ViewModel 处理。
            val sharedImage by sharedImagePending
            // Reruns whenever the lock state or the pending image changes, covering images that
            // arrive while already unlocked; the slot is cleared before accepting so the image is
            // handed over once.
            LaunchedEffect(locked, sharedImage) {
                if (!locked) sharedImagePending.value?.let {
                    sharedImagePending.value = null
                    viewModel.acceptSharedImage(it)
                }
            }
            var lockError by remember { mutableStateOf<String?>(null) }
            val lifecycleOwner = LocalLifecycleOwner.current
            DisposableEffect(lifecycleOwner) {
                // Outside demo mode, every ON_START re-arms authorization, lets the unlock session
                // react to returning to the foreground and rechecks notification listener access.
                val observer = LifecycleEventObserver { _, event ->
                    if (!demoCapture && event == Lifecycle.Event.ON_START) {
                        screenshotAuthorization.onForeground()
                        viewModel.unlockSession.onEnterForeground()
                        viewModel.refreshNotificationListenerState()
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
            }
            val atmosphere = viewModel.atmospherePreset.value
            val useDarkTheme = atmosphere.useDarkTheme(isSystemInDarkTheme())
            // Runs after each successful composition; light bar appearance (dark icons) is used
            // only when the theme is not dark.
            SideEffect {
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                insetsController.isAppearanceLightStatusBars = !useDarkTheme
                insetsController.isAppearanceLightNavigationBars = !useDarkTheme
            }
            FinanceTheme(darkTheme = useDarkTheme) {
                CompositionLocalProvider(LocalSurfaceStyle provides viewModel.surfaceStyle.value) {
                    MainActivityContent(
                        viewModel = viewModel,
                        atmosphere = atmosphere,
                        locked = locked,
                        lockError = lockError,
                        setLockError = { lockError = it },
                        accessSnapshot = screenshotAccessState.value,
                        allowScreenshots = this::requestScreenshotAccess,
                        lock = { viewModel.unlockSession.lock() },
                        unlock = {
                            confirmWithDeviceUnlock(
                                onError = { lockError = biometricErrorMessage(it) },
                                action = {
                                    lockError = null
                                    viewModel.unlockSession.unlock()
                                    sharedImagePending.value?.let {
                                        // Also delivered here right after unlocking; because each
                                        // path nulls the slot first and both run on the main
                                        // thread, whichever runs first is the only one that
                                        // accepts the image.
                                        sharedImagePending.value = null
                                        viewModel.acceptSharedImage(it)
                                    }
                                }
                            )
                        }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current; the image is read from every new intent, since the
        // existing instance receives it instead of onCreate.
        setIntent(intent)
        readSharedImage(intent)
    }

    override fun onStop() {
        // Recognition is cancelled in every mode, demo capture included.
        viewModel.cancelRecognitionForBackground()
        if (!demoCapture) {
            screenshotAuthorization.onBackground()
            // 必须早于 super.onStop() 执行，尽快从系统最近任务缩略图中移除前台内容。
            restoreScreenshotProtection(backgrounded = true)
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Runs even in demo mode; removing the pending expiry stops the handler from calling
        // restoreScreenshotProtection after destruction.
        screenshotAuthorization.invalidate()
        screenshotHandler.removeCallbacks(expireScreenshotAccess)
        // 销毁时恢复默认的截图保护。
        if (!demoCapture) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        super.onDestroy()
    }

    private fun requestScreenshotAccess(action: () -> Unit) {
        // A null request means the gate declines to start one, and no prompt is shown.
        val request = screenshotAuthorization.begin() ?: return
        viewModel.noteUnlockActivity()
        confirmWithDeviceUnlock(
            onError = {
                screenshotAuthorization.fail(request)
                viewModel.postMessage(biometricErrorMessage(it))
            },
            action = {
                if (screenshotAuthorization.consume(request, !viewModel.unlockSession.locked.value)) {
                    action()
                }
            }
        )
    }

    /**
     * No timer is posted here, so protection returns only through restoreScreenshotProtection, for
     * example from onStop.
     */
    internal fun allowScreenshotsForForeground() {
        screenshotHandler.removeCallbacks(expireScreenshotAccess)
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        screenshotAccessState.value = screenshotAccess.allowForForeground()
    }

    internal fun allowScreenshotsForTenMinutes() {
        screenshotHandler.removeCallbacks(expireScreenshotAccess)
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Example: a grant made at elapsedRealtime 1,000 ms is given the 600,000 ms window, and
        // the runnable posted below fires after the same delay to restore protection.
        screenshotAccessState.value = screenshotAccess.allowUntil(
            SystemClock.elapsedRealtime(),
            SCREENSHOT_ACCESS_MILLIS
        )
        screenshotHandler.postDelayed(expireScreenshotAccess, SCREENSHOT_ACCESS_MILLIS)
    }

    /**
     * Shared by onStop (backgrounded = true) and the timer expiry (false); both paths invalidate
     * the gate, cancel the timer and set FLAG_SECURE, and differ only in which session transition
     * is recorded.
     */
    private fun restoreScreenshotProtection(backgrounded: Boolean = false) {
        screenshotAuthorization.invalidate()
        screenshotHandler.removeCallbacks(expireScreenshotAccess)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        screenshotAccessState.value = if (backgrounded) {
            screenshotAccess.onBackground()
        } else {
            screenshotAccess.protect()
        }
    }

    private fun confirmWithDeviceUnlock(
        onError: (Int) -> Unit,
        action: () -> Unit
    ) {
        // Only success and terminal errors are handled; a single rejected attempt calls
        // onAuthenticationFailed, which is not overridden, so the prompt stays open and neither
        // action nor onError runs.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = action()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                onError(errorCode)
        }
        // Allowing DEVICE_CREDENTIAL lets the lock-screen PIN, pattern or password stand in for
        // biometrics, which is why no negative button is set: the builder rejects one when device
        // credential is allowed.
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), callback).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("验证身份")
                .setSubtitle("使用指纹、面容或锁屏密码继续")
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
                .build()
        )
    }

    private fun readSharedImage(intent: Intent) {
        if (intent.action != Intent.ACTION_SEND || intent.type?.startsWith("image/") != true) return
        // The typed getParcelableExtra exists from API 33; older releases use the deprecated
        // untyped form.
        val uri = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        }
        // 只接受 content:// URI。
        if (uri?.scheme == ContentResolver.SCHEME_CONTENT) {
            // Stored as a string and overwrites any earlier unhandled image, so only the latest
            // share is kept.
            sharedImagePending.value = uri.toString()
        }
    }

    companion object {
        const val ACTION_QUICK_EXPENSE = "com.melvovan.privatefinance.QUICK_EXPENSE"
        const val ACTION_QUICK_INCOME = "com.melvovan.privatefinance.QUICK_INCOME"
        const val ACTION_QUICK_VOICE = "com.melvovan.privatefinance.QUICK_VOICE"
        const val EXTRA_DEMO_CAPTURE = "demo_capture"
        const val EXTRA_DEMO_LOCK = "demo_lock"
        /**
         * 10 × 60,000 = 600,000 ms, used both as the session window and as the Handler delay.
         */
        private const val SCREENSHOT_ACCESS_MILLIS = 10 * 60_000L
    }
}
