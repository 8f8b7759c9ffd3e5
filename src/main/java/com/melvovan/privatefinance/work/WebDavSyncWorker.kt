package com.melvovan.privatefinance.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.melvovan.privatefinance.getFinanceApp

/**
 * The periodic WebDAV backup FinanceApplication schedules. Without WebDAV settings it succeeds
 * without a request; a failed upload is retried by WorkManager.
 */
class WebDavSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val backup = applicationContext.getFinanceApp().services.backup
        if (!backup.configured()) return Result.success()
        return runCatching {
            backup.sync()
            backup.uploadSnapshot()
        }.fold({ Result.success() }, { Result.retry() })
    }
}
