/*
 * Builds a ModelDownloadInstaller that fetches the shipped model entries over HTTPS into a
 * local-models folder in the no-backup files directory. Each download is gated by a network check.
 */
package com.melvovan.privatefinance.recognition.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.melvovan.privatefinance.recognition.core.LocalModelManifest

/** Wiring for the shipped model set; downloads default to Wi-Fi only. */
object AndroidModelDownloads {
    fun create(context: Context, wifiOnly: Boolean = true): ModelDownloadInstaller {
        // The network lambda captures the application context rather than the caller's context.
        val app = context.applicationContext
        return ModelDownloadInstaller(
            root = app.noBackupFilesDir.toPath().resolve("local-models"),
            entries = ShippedModelDownloads.entries,
            transport = HttpsModelTransport(),
            networkAllowed = {
                val manager = app.getSystemService(ConnectivityManager::class.java)
                val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork)
                capabilities?.let {
                    // A validated network is always required. With wifiOnly, it must also be Wi-Fi
                    // and unmetered, so validated cellular gives false. A missing manager or
                    // active network also gives false.
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                        (!wifiOnly || (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)))
                } ?: false
            },
        )
    }

    val availableModels: List<LocalModelManifest>
        get() = ShippedModelDownloads.entries.map { it.manifest }
}
