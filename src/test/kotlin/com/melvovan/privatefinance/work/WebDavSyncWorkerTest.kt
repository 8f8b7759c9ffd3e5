package com.melvovan.privatefinance.work

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.melvovan.privatefinance.FinanceApplication
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WebDavSyncWorkerTest {
    @Test
    fun uploadsThroughTheApplicationsBackupAndRetriesAFailure() {
        val app = ApplicationProvider.getApplicationContext<FinanceApplication>()
        val worker = TestListenableWorkerBuilder<WebDavSyncWorker>(app).build()
        // Without WebDAV settings it succeeds without a request.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // The settings saved in the app reach the worker; no server listens there, so it retries.
        val port = ServerSocket(0).use { it.localPort }
        app.services.backup.saveWebDav("http://127.0.0.1:$port/", "finance", "secret")
        assertEquals(ListenableWorker.Result.retry(), runBlocking { worker.doWork() })
    }
}
