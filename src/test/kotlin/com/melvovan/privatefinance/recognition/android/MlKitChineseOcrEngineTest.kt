/*
 * Draws "PAID 128.50" in black on a white bitmap, saves it as a PNG in the cache dir and runs
 * MlKitChineseOcrEngine on the file URI with Robolectric's native graphics. Recognition runs on an
 * IO coroutine while this thread pumps the main looper until it completes. The test then checks
 * that there is no error, that the text holds the drawn string and that the blocks span the text.
 */
package com.melvovan.privatefinance.recognition.android

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class MlKitChineseOcrEngineTest {
    @Test
    fun readsTheTextRenderedIntoAnImage() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val bitmap = Bitmap.createBitmap(520, 120, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            // A baseline at y 82 with text size 60 keeps the glyphs inside the 120-pixel height.
            drawText("PAID 128.50", 24f, 82f, Paint().apply { textSize = 60f; color = Color.BLACK; isAntiAlias = true })
        }
        val file = File(context.cacheDir, "receipt.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val run = GlobalScope.async(Dispatchers.IO) { MlKitChineseOcrEngine(context).recognize(Uri.fromFile(file).toString()) }
        // The recognizer's listeners run on the main looper, which is this thread.
        while (!run.isCompleted) {
            // Runs the listener callbacks queued on the main looper. Without this the async never
            // completes and the loop spins forever.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val result = runBlocking { run.await() }

        assertNull(result.error)
        assertTrue(result.text, result.text.contains("PAID 128.50"))
        // The span from the first block's start to the last block's endExclusive must equal the
        // whole text, so no text lies outside the blocks.
        assertEquals(result.text, result.text.substring(result.blocks.first().start, result.blocks.last().endExclusive))
    }
}
