/*
 * Schedules a delayed, deduplicated background job. When the job runs, it either starts the
 * BreadCrumbs service or offers a start-recording notification, then stops PrepareForStudyService.
 * enqueue queues one unique request under TAG. doWork prepares the app entry point, branches on
 * whether the app is in the foreground, and reports success in every case.
 */
@file:JvmName("StartTrackingWorkerKt")

package com.garvaro.mobilesurvey.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.garvaro.mobilesurvey.BreadCrumbs
import com.garvaro.mobilesurvey.canPostStartRecordingNotification
import com.garvaro.mobilesurvey.extensions.isAppInForeground
import com.garvaro.mobilesurvey.extensions.isServiceRunning
import com.garvaro.mobilesurvey.extensions.setupAppEntrypoint
import com.garvaro.mobilesurvey.notification.starttracking.StartTrackingNotification
import com.garvaro.mobilesurvey.prepareforstudy.PrepareForStudyService
import java.util.concurrent.TimeUnit

internal const val TAG = "START_BREADCRUMBS_WORKER_TAG"

class StartTrackingWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    companion object {
        /**
         * With ExistingWorkPolicy.KEEP, a call made while work named TAG is still pending or
         * running is ignored, so enqueuing again with a shorter delay does not reschedule it.
         */
        fun enqueue(context: Context, delaySeconds: Long) {
            val request = OneTimeWorkRequest.Builder(StartTrackingWorker::class.java)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .addTag(TAG)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, request)
        }
    }

    override suspend fun doWork(): Result {
        applicationContext.setupAppEntrypoint()
        startBreadcrumbsService()
        PrepareForStudyService.stop(applicationContext)
        return Result.success()
    }

    private fun startBreadcrumbsService() {
        val isAppInForeground = applicationContext.isAppInForeground()
        val isBreadCrumbServiceRunning = applicationContext.isServiceRunning(BreadCrumbs::class.java)
        // In the background, only a notification is offered, and only when
        // canPostStartRecordingNotification allows it; the service is not started from this
        // branch. In the foreground with the service already running, nothing happens.
        if (!isAppInForeground) {
            if (BreadCrumbs.canPostStartRecordingNotification(applicationContext)) {
                val notification = StartTrackingNotification.build(applicationContext)
                notification.show(applicationContext)
            }
        } else if (isAppInForeground && !isBreadCrumbServiceRunning) {
            val intent = BreadCrumbs.createIntent(applicationContext)
            applicationContext.startService(intent)
        }
    }
}
