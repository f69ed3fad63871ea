/*
 * Runs a started, unbound foreground service that dismisses the start-tracking notifications,
 * shows its own location-type foreground notification and enqueues StartTrackingWorker with a
 * delay. The companion creates the launching Intent and PendingIntent. stop sends that same Intent
 * with STOP_KEY set, so the running instance stops itself. Because the normal path returns
 * START_STICKY, the system may restart the service with a null intent, and the null-safe check
 * treats that as a normal start.
 */
package com.garvaro.mobilesurvey.prepareforstudy

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.garvaro.mobilesurvey.extensions.getAppPreferences
import com.garvaro.mobilesurvey.extensions.getSecondsUntilTripCollection
import com.garvaro.mobilesurvey.extensions.setupAppEntrypoint
import com.garvaro.mobilesurvey.notification.NotificationUtils
import com.garvaro.mobilesurvey.worker.StartTrackingWorker

private const val STOP_KEY = "STOP_KEY"

class PrepareForStudyService : Service() {

    companion object {

        fun createIntent(context: Context) : Intent {
            return Intent(context, PrepareForStudyService::class.java)
        }

        fun createPendingIntent(context: Context): PendingIntent {
            val intent = createIntent(context)
            // Request code 0 and an identical Intent give back the same immutable PendingIntent on
            // every call.
            return PendingIntent.getService(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun stop(context: Context) {
            val intent = createIntent(context).apply {
                putExtra(STOP_KEY, true)
            }
            // onStartCommand sees STOP_KEY and calls stopSelf; if the service is not running, it
            // is created only to stop.
            context.startService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // this is not a bound Service
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        if (intent?.getBooleanExtra(STOP_KEY, false) == true) {
            stopSelf()
            return START_NOT_STICKY
        }

        applicationContext.setupAppEntrypoint()

        NotificationUtils.dismissStartTrackingNotifications(this)

        startForeground()

        startWorker()

        return START_STICKY
    }

    private fun startForeground() {
        val notificationId = PrepareForStudyServiceNotification.notificationId
        val notification = PrepareForStudyServiceNotification.build(this).notification

        // The overload that takes a foreground service type exists from API 29 (Q); earlier
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            startForeground(notificationId, notification)
        }
    }

    private fun startWorker() {
        val delay = try {
            getAppPreferences().getSecondsUntilTripCollection()
        } catch (exception: IllegalStateException) {
            0L
        }
        StartTrackingWorker.enqueue(this, delay)
    }
}
