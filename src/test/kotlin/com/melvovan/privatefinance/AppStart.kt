package com.melvovan.privatefinance

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.view.captureToBitmapAsync
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its host here (README: Run): launches the real
 * FinanceApplication and MainActivity, prints the texts on screen and writes a PNG of the window
 * to target/app-start-locked.png, then again after the device unlock succeeds
 * (target/app-start-unlocked.png).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val locked = show("locked")
        assertTrue(locked.contains("私财簿已锁定"))
        // What the device-unlock prompt's success callback does.
        compose.runOnUiThread { ViewModelProvider(compose.activity)[MainViewModel::class.java].unlockSession.unlock() }
        assertTrue(show("unlocked").isNotEmpty())
    }

    private fun show(name: String): List<String> {
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== $name\n" + texts.joinToString("\n"))
        val future = compose.activity.window.decorView.captureToBitmapAsync()
        val deadline = System.currentTimeMillis() + 10_000
        while (!future.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
        File("target/app-start-$name.png").outputStream().use { future.get().compress(Bitmap.CompressFormat.PNG, 100, it) }
        return texts
    }
}
