/*
 * Writes a 4100 by 1000 blue PNG, passes its file URI to RemoteImagePreprocessor.prepare, and
 * decodes only the bounds of the returned bytes. The longer side comes back at 2048 and the other
 * side scales with it: 1000 × 2048 / 4100 ≈ 499.5, which ends as 499. The output must be a JPEG.
 */
package com.melvovan.privatefinance.recognition.android

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteImagePreprocessorTest {
    @Test
    fun largeImageIsScaledToBoundedJpeg() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val file = File(context.cacheDir, "wide.png")
        val source = Bitmap.createBitmap(4100, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { source.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val jpeg = RemoteImagePreprocessor(context).prepare(File(file.path).toURI().toString())
        // inJustDecodeBounds fills outWidth, outHeight and outMimeType without decoding any
        // pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        assertEquals(listOf(2048, 499), listOf(bounds.outWidth, bounds.outHeight))
        assertEquals("image/jpeg", bounds.outMimeType)
    }
}
