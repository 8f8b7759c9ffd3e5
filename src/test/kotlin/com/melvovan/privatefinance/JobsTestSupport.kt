package com.melvovan.privatefinance

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.security.MessageDigest
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app's own view model, built on the manifest's FinanceApplication as MainActivity builds it, unlocked. */
internal fun unlockedViewModel() =
    MainViewModel(ApplicationProvider.getApplicationContext<FinanceApplication>()).apply { unlockSession.unlock() }

/** Runs the main looper (where viewModelScope works) until [done] holds. */
internal fun idleUntil(seconds: Int = 60, done: () -> Boolean) {
    repeat(seconds * 50) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    error("timed out")
}

internal val MainViewModel.lastMessage get() = messages.value.lastOrNull()?.text

/** Starts stubs/recognition-server on a free loopback port (token "t0ken") and returns its URL. */
internal fun startRecognitionServer(processes: MutableList<Process>): String {
    val process = ProcessBuilder("python3", "stubs/recognition-server/recognition_server.py", "--port", "0", "--token", "t0ken")
        .redirectErrorStream(true).start().also { processes += it }
    return process.inputStream.bufferedReader().readLine().removePrefix("listening on ")
}

/** Probes [endpoint] with [token] from the model center and authorizes it when the probe succeeded. */
internal fun MainViewModel.probeAndAuthorize(endpoint: String, token: String = "t0ken") {
    setRemoteEndpointInput(endpoint)
    setRemoteTokenInput(token)
    probeRemoteCapabilities()
    idleUntil { !remoteSetup.value.probing }
    authorizeRemoteServer()
}

/** The active network becomes a Wi-Fi one, as images go out only on Wi-Fi by default. */
internal fun joinWifi() {
    val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
}

/** A PNG with [text] drawn large in black on white, offered as a picked document: content://…/document/[name]. */
internal fun pickedScreenshot(name: String, vararg text: String): Uri {
    val image = BufferedImage(900, 120 + 110 * text.size, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply {
        color = Color.WHITE; fillRect(0, 0, image.width, image.height)
        color = Color.BLACK; font = Font("DejaVu Sans", Font.PLAIN, 64)
        setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        text.forEachIndexed { i, line -> drawString(line, 40, 130 + 110 * i) }
        dispose()
    }
    ImageIO.write(image, "png", File(pickedFolder(), name))
    return DocumentsContract.buildDocumentUri(PickedDocuments.AUTHORITY, name)
}

/** A weight pack folder (llama.cpp, text model and projector, with their hashes) offered as a picked tree. */
internal fun pickedWeightPack(name: String): Uri {
    val directory = File(pickedFolder(), name).apply { mkdirs() }
    val files = mapOf("Qwen2.5-VL-3B-Instruct-Q4_K_M.gguf" to "text weights", "mmproj-Qwen2.5-VL-3B-Instruct-Q8_0.gguf" to "projector weights")
    val entries = files.entries.joinToString(",") { (path, body) ->
        File(directory, path).writeText(body)
        val hash = MessageDigest.getInstance("SHA-256").digest(body.toByteArray()).joinToString("") { "%02x".format(it) }
        """{"path":"$path","sha256":"$hash"}"""
    }
    File(directory, "manifest.json").writeText("""{"id":"$name","version":"1","runtime":"llama.cpp","files":[$entries]}""")
    return DocumentsContract.buildTreeDocumentUri(PickedDocuments.AUTHORITY, name)
}

private fun pickedFolder() = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "picked").apply {
    mkdirs()
    Robolectric.setupContentProvider(PickedDocuments::class.java, PickedDocuments.AUTHORITY)
}

/** Documents under cacheDir/picked, as the Storage Access Framework hands picked files and folders to the app. */
class PickedDocuments : ContentProvider() {
    private fun file(uri: Uri) = File(context!!.cacheDir, "picked/" + DocumentsContract.getDocumentId(uri))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(projection).apply {
            file(uri).listFiles()?.forEach { addRow(arrayOf("${DocumentsContract.getDocumentId(uri)}/${it.name}", it.name)) }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.melvovan.privatefinance.test.documents"
    }
}
