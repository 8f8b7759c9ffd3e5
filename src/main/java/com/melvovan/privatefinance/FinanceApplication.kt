/*
 * Builds the app's long-lived services once at process start and hands them out through
 * AppServices. onCreate opens the database and secure settings and derives a per-install device
 * id. It replays the ledger log, seeds default accounts, then wires the WebDAV backup,
 * notification-health storage and recognition executors. Last, it schedules a periodic sync job.
 * Other code reaches these services through Context.getFinanceApp(), so they can only be read
 * after onCreate has assigned them.
 */
package com.melvovan.privatefinance

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.melvovan.privatefinance.data.AppDatabase
import com.melvovan.privatefinance.ledger.JsonlEventLog
import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.ledger.LedgerStore
import com.melvovan.privatefinance.ledger.ensureDefaultAccounts
import com.melvovan.privatefinance.notify.AutoBookkeepingSettings
import com.melvovan.privatefinance.notify.NotificationListenerHealth
import com.melvovan.privatefinance.recognition.RecognitionService
import com.melvovan.privatefinance.recognition.android.LocalModelProvider
import com.melvovan.privatefinance.recognition.android.RecognitionOcrProvider
import com.melvovan.privatefinance.recognition.android.RecognitionObservationArchive
import com.melvovan.privatefinance.recognition.android.RemoteImagePayload
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionExecutor
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionSettings
import com.melvovan.privatefinance.recognition.android.TemplateLearningService
import com.melvovan.privatefinance.recognition.core.LocalModelRecognitionExecutor
import com.melvovan.privatefinance.recognition.core.OcrEngine
import com.melvovan.privatefinance.recognition.core.RecognitionCoordinator
import com.melvovan.privatefinance.security.SecureSettings
import com.melvovan.privatefinance.sync.WebDavBackup
import com.melvovan.privatefinance.sync.WebDavClient
import com.melvovan.privatefinance.work.WebDavSyncWorker
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

class FinanceApplication : Application(), Configuration.Provider {
    /** WorkManager starts on demand with this when no library provider initialised it (as under Robolectric). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /**
     * Assigned only in onCreate; as a lateinit property, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var services: AppServices
        private set

    override fun onCreate() {
        super.onCreate()
        val database = AppDatabase.create(this)
        val settings = SecureSettings(this)
        // Stable per-install identifier used to tag ledger events.
        val device = settings.get("ledger_device") ?: UUID.randomUUID().toString().also {
            // The id is stored only when none exists, so later launches reuse the same one; if the
            // stored value is lost, a fresh random id is made.
            settings.put("ledger_device", it)
        }
        val ledgerRoot = File(filesDir, "ledger")
        val ledger = LedgerStore(LedgerBook(device, JsonlEventLog(ledgerRoot)))
        // The log is replayed before default accounts are ensured, so ensureDefaultAccounts runs
        // against the rebuilt book rather than an empty one.
        ledger.withBook {
            rebuildFromLog()
            ensureDefaultAccounts()
        }
        val backup = WebDavBackup(
            ledgerRoot,
            settings::get,
            settings::put,
            {
                val url = settings.get("webdav_url")
                val user = settings.get("webdav_user")
                val pass = settings.get("webdav_password")
                if (url.isNullOrBlank() || user.isNullOrBlank() || pass.isNullOrBlank()) null else WebDavClient(url, user, pass)
            }
        )
        // One plain preferences file backs both notificationHealth and autoSettings, so their keys
        // share a single namespace.
        val notificationHealthPreferences = getSharedPreferences("notification-health-v3", MODE_PRIVATE)
        val notificationHealth = NotificationListenerHealth(
            read = { notificationHealthPreferences.getString(it, null) },
            write = { key, value ->
                notificationHealthPreferences.edit().apply {
                    // A null value deletes the key; apply() writes in the background and does not
                    // report failure.
                    if (value == null) remove(key) else putString(key, value)
                }.apply()
            }
        )
        val remoteSettings = RemoteRecognitionSettings(settings)
        // Checked at each call, so it reflects the current network. With imageWifiOnly false it is
        // always true; with it true on cellular it is false.
        val imageUploadAllowed = {
            val config = remoteSettings.loadConfig()
            !config.imageWifiOnly || isOnWifi()
        }
        val recognition = RecognitionService().apply {
            // The runtime is read through a lambda, so each use sees the provider's current
            // runtime.
            register(LocalModelRecognitionExecutor({ LocalModelProvider.runtime }))
            register(
                RemoteRecognitionExecutor(
                    remoteSettings,
                    imagePayload = { ref -> RemoteImagePayload.jpeg(this@FinanceApplication, ref) },
                    imageNetworkAllowed = imageUploadAllowed
                )
            )
        }
        // autoSettings writes with commit(), which blocks until the value is stored and returns
        // success, unlike notificationHealth's apply(). The OCR engine is passed as a factory, so
        // it is only built when the coordinator is first needed.
        services = AppServices(
            database = database,
            settings = settings,
            ledger = ledger,
            backup = backup,
            notificationHealth = notificationHealth,
            autoSettings = AutoBookkeepingSettings(
                read = { notificationHealthPreferences.getString(it, null) },
                writeSynchronously = { key, value -> notificationHealthPreferences.edit().putString(key, value).commit() }
            ),
            recognition = recognition,
            observations = RecognitionObservationArchive(settings),
            templates = TemplateLearningService(settings),
            remoteSettings = remoteSettings,
            ocrEngine = { RecognitionOcrProvider.create(this) }
        )
        // KEEP leaves an existing job of this name untouched, so running onCreate on every process
        // start does not reset its schedule. Fifteen minutes is WorkManager's minimum periodic
        // interval, and the job waits for an unmetered network.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "finance-webdav-sync",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<WebDavSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build())
                .build()
        )
    }

    /**
     * Ethernet counts as Wi-Fi here. The result is false when there is no ConnectivityManager or
     * the active network has no capabilities.
     */
    private fun isOnWifi(): Boolean {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}

/**
 * The app-wide services built once in [FinanceApplication.onCreate].
 */
internal class AppServices(
    val database: AppDatabase,
    val settings: SecureSettings,
    val ledger: LedgerStore,
    val backup: WebDavBackup,
    val notificationHealth: NotificationListenerHealth,
    val autoSettings: AutoBookkeepingSettings,
    val recognition: RecognitionService,
    val observations: RecognitionObservationArchive,
    val templates: TemplateLearningService,
    val remoteSettings: RemoteRecognitionSettings,
    private val ocrEngine: () -> OcrEngine,
) {
    /** The ledger is synced through the WebDAV backup; there is no other sync service. */
    val sync: WebDavBackup get() = backup

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls build one coordinator
     * and call ocrEngine only once.
     */
    private val coordinator by lazy { RecognitionCoordinator(ocrEngine()) }

    /** One coordinator for the app, created on first use. */
    fun recognitionCoordinator(): RecognitionCoordinator = coordinator
}

/** The application object, from any context of this app. */
internal fun Context.getFinanceApp(): FinanceApplication = applicationContext as FinanceApplication
