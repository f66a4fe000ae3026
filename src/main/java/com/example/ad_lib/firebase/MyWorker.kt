/*
 * Defines a WorkManager worker whose doWork only writes one debug log line under TAG and always
 * reports success.
 */
package com.example.ad_lib.firebase

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import strings.StringDecoder

class MyWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    companion object {
        @JvmField
        val TAG: String = StringDecoder.decode("", "")
    }

    override fun doWork(): Result {
        Log.d(TAG, StringDecoder.decode("", ""))
        return Result.success()
    }
}
