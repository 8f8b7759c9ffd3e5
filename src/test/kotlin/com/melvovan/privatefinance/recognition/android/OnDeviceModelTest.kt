/*
 * Covers weight pack import, selection and loading, the LocalModelProvider gate, and
 * LocalModelRecognitionExecutor on the llama.cpp runtime. pack writes a folder of two small files
 * plus a manifest with their SHA-256 hashes under cacheDir/picked. PickedFolders serves that
 * folder as a document tree, so importFromTree reads it through a content URI.
 * ExternalWeightPackHost is attached to the models dir, settings and runtime before each import or
 * select. A second attach with the same settings restores the saved selection.
 */
package com.melvovan.privatefinance.recognition.android

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvovan.privatefinance.recognition.core.LocalModelCancellation
import com.melvovan.privatefinance.recognition.core.LocalModelRecognitionExecutor
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorModality
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationTask
import com.melvovan.privatefinance.recognition.core.RecognitionRequestedField
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKind
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.WeightPackImportResult
import com.melvovan.privatefinance.recognition.core.WeightPackVerification
import com.melvovan.privatefinance.security.SecureSettings
import java.awt.image.BufferedImage
import java.io.File
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** Weight packs, the llama.cpp runtime and the local model gate, on the local_llama_jni stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class OnDeviceModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val runtime = LlamaCppVlmRuntime(context)
    /**
     * The directory handed to ExternalWeightPackHost.attach. The picked source folders live
     * separately under cacheDir/picked.
     */
    private val models = File(context.filesDir, "models").toPath()

    init {
        // Registers PickedFolders under AUTHORITY so the tree URIs that pack returns resolve to
        // it.
        Robolectric.setupContentProvider(PickedFolders::class.java, AUTHORITY)
    }

    @Test
    fun importsAVerifiedFolderAndRefusesOneWithAWrongHash() {
        ExternalWeightPackHost.attach(models, SecureSettings(context), runtime)
        val imported = ExternalWeightPackHost.importFromTree(context, pack("qwen"))
        // The tampered pack's manifest hash for the projector does not match the file, so the
        // import is refused with the hash mismatch message.
        val refused = ExternalWeightPackHost.importFromTree(context, pack("broken", tamper = true))

        assertTrue(imported, imported.startsWith("已导入 qwen 1"))
        assertEquals("文件哈希与该目录自己的 manifest.json 不一致，未导入。", refused)
        // Only qwen is listed, so the refused pack left no entry in the snapshot.
        assertEquals(listOf("qwen"), ExternalWeightPackHost.snapshot().packs.map { it.id })
    }

    @Test
    fun selectsLoadsRestoresAndUnloadsAPack() {
        val settings = SecureSettings(context)
        ExternalWeightPackHost.attach(models, settings, runtime)
        ExternalWeightPackHost.importFromTree(context, pack("qwen"))

        // select returns a confirmation and leaves the runtime loaded.
        assertEquals("已选用 qwen 1。", ExternalWeightPackHost.select("qwen", "1"))
        assertTrue(ExternalWeightPackHost.hasLoadedRuntime())
        // A new start restores the saved selection and loads it again.
        ExternalWeightPackHost.attach(models, settings, LlamaCppVlmRuntime(context))
        assertTrue(ExternalWeightPackHost.hasLoadedRuntime())
        // unload drops the loaded runtime and also clears the selection, as the last check shows.
        ExternalWeightPackHost.unload()
        assertFalse(ExternalWeightPackHost.hasLoadedRuntime())
        assertFalse(ExternalWeightPackHost.snapshot().packs.single().selected)
    }

    @Test
    fun gatePassesTheRuntimeOnceInitialized() {
        // After the provider is initialized with the app context, inspect must contain a passing
        // check whose detail starts with "llama.cpp/".
        LocalModelProvider.initialize(context)

        assertTrue(LocalModelProvider.available)
        assertTrue(LocalModelProvider.inspect(true, true).any { it.passed && it.detail.startsWith("llama.cpp/") })
    }

    @Test
    fun executorReviewsAScreenshotThroughTheRuntime() {
        // The pack is written but not imported. The runtime loads straight from the picked folder
        // using the parsed manifest.
        pack("qwen")
        val directory = File(folders, "qwen")
        // The cast fails the test if the manifest does not parse as Imported.
        val manifest = (WeightPackVerification.parseManifest(File(directory, "manifest.json").readText()) as WeightPackImportResult.Imported).manifest
        assertTrue(runtime.load(directory.toPath(), manifest, LocalModelCancellation(5_000L)))
        // An all-black 40 by 30 PNG, passed as the image together with the text 支付 12.00.
        val image = File(context.cacheDir, "shot.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val input = RecognitionInput("e1", 1L, RecognitionSource.SelectedImage, 0L, imageRef = Uri.fromFile(image).toString(), text = "支付 12.00")
        val task = RecognitionOrchestrationTask("e1", input, setOf(RecognitionRequestedField.Amount), taskKind = RecognitionTaskKind.Extract)
        // Remote is not eligible and send returns false, so only the local executor can act.
        val policy = RecognitionOrchestrationPolicy(sourceRemoteEligible = false, localResident = true, send = { false }, currentEpoch = { true })

        val execution = runBlocking { LocalModelRecognitionExecutor({ runtime }).execute(task, policy) }

        assertEquals(RecognitionExecutorModality.Image, execution.modality)
        val result = execution.candidates.single().result
        // The single candidate comes from the image modality, with an Unknown verdict, Amount
        // listed as missing and engine version llama.cpp/qwen2.5-vl-1.
        assertEquals(RecognitionVerdict.Unknown, result.verdict)
        assertEquals(listOf("Amount"), result.missing)
        assertEquals("llama.cpp/qwen2.5-vl-1", result.engineVersion)
        // A pack whose projector is gone no longer loads.
        File(directory, PROJECTOR).delete()
        assertFalse(runtime.load(directory.toPath(), manifest, LocalModelCancellation(5_000L)))
    }

    /**
     * A getter, so the File is built again on each use. Both pack and PickedFolders resolve to
     * cacheDir/picked.
     */
    private val folders get() = File(context.cacheDir, "picked")

    /** Writes a pack folder (with a wrong projector hash when [tamper]) and returns its tree URI. */
    private fun pack(name: String, tamper: Boolean = false): Uri {
        val directory = File(folders, name).apply { mkdirs() }
        val files = mapOf(TEXT_MODEL to "text weights", PROJECTOR to "projector weights")
        files.forEach { (path, body) -> File(directory, path).writeText(body) }
        // Each entry hashes the body as written, or the body plus "!" for the projector when
        // tamper is set, so the manifest then disagrees with the file on disk. Each byte becomes
        // two lowercase hex digits, so every hash is 64 characters.
        val entries = files.entries.joinToString(",") { (path, body) ->
            val hashed = if (tamper && path == PROJECTOR) "$body!" else body
            val hash = MessageDigest.getInstance("SHA-256").digest(hashed.toByteArray()).joinToString("") { "%02x".format(it) }
            """{"path":"$path","sha256":"$hash"}"""
        }
        // The manifest gives the pack id, version 1, the llama.cpp runtime and the file entries.
        File(directory, "manifest.json").writeText("""{"id":"$name","version":"1","runtime":"llama.cpp","files":[$entries]}""")
        // The tree's document id is the folder name, which PickedFolders maps back to
        // cacheDir/picked/<name>.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, name)
    }

    /** A document tree over cacheDir/picked, as a folder picked through the Storage Access Framework. */
    class PickedFolders : ContentProvider() {
        /**
         * The document id is a path relative to cacheDir/picked, so both "qwen" and
         * "qwen/manifest.json" resolve.
         */
        private fun file(uri: Uri) = File(context!!.cacheDir, "picked/" + DocumentsContract.getDocumentId(uri))

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(projection).apply {
                // Each child becomes a row of its document id (the parent id, "/" and the name)
                // and its name. addRow needs as many values as there are projection columns, so
                // the caller must ask for exactly two, id first. A plain file lists as null and
                // yields an empty cursor.
                file(uri).listFiles()?.forEach { addRow(arrayOf("${DocumentsContract.getDocumentId(uri)}/${it.name}", it.name)) }
            }

        /**
         * Opens the file read-only whatever mode is asked for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

        /**
         * The provider serves reads only, and these return defaults and change nothing.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private companion object {
        /**
         * Must match the authority passed to setupContentProvider and buildTreeDocumentUri.
         */
        const val AUTHORITY = "com.melvovan.privatefinance.test.picked"
        const val TEXT_MODEL = "Qwen2.5-VL-3B-Instruct-Q4_K_M.gguf"
        const val PROJECTOR = "mmproj-Qwen2.5-VL-3B-Instruct-Q8_0.gguf"
    }
}
