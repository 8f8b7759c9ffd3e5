package com.melvovan.privatefinance.work

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.melvovan.privatefinance.sync.WebDavBackup
import com.melvovan.privatefinance.sync.WebDavClient
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class WebDavSyncWorkerTest {
    @Test
    fun succeedsWithoutRequestWhenWebDavIsNotConfigured() {
        val settings = mutableMapOf<String, String>()
        val clients = mutableListOf<WebDavClient>()
        // Built as FinanceApplication builds it: no client while a setting is missing.
        WebDavBackup(Files.createTempDirectory("ledger").toFile(), settings::get, settings::put) {
            val url = settings["webdav_url"]
            if (url.isNullOrBlank()) null else WebDavClient(url, "u", "p").also(clients::add)
        }
        val worker = TestListenableWorkerBuilder<WebDavSyncWorker>(ApplicationProvider.getApplicationContext()).build()

        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(0, clients.size)
    }
}
