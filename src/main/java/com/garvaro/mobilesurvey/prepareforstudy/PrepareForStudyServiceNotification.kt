/*
 * Builds the notification that PrepareForStudyService passes to startForeground, on the foreground
 * channel, with a content tap that reopens the app's launcher activity. It has no ShowNotification
 * delegation; the service takes the id from the companion's notificationId.
 */
package com.garvaro.mobilesurvey.prepareforstudy

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import capacitor.cordova.android.plugins.R
import com.garvaro.mobilesurvey.Constants
import com.garvaro.mobilesurvey.notification.FOREGROUND_CHANNEL_ID
import com.garvaro.mobilesurvey.notification.NotificationDismissalDecorator
import com.garvaro.mobilesurvey.notification.NotificationUtils

private const val NOTIFICATION_ID = 10004

class PrepareForStudyServiceNotification(val notification: Notification) {

    companion object : NotificationDismissalDecorator(NOTIFICATION_ID) {

        fun build(context: Context): PrepareForStudyServiceNotification {
            val text =
                Constants.translations["SERVICE_NOTIFICATION_PREPARE_FOR_STUDY"] as String?
            val pendingIntent = getPendingIntent(context)

            val notification = NotificationUtils.createRMoveNotificationBuilder(context)
                .setChannelId(FOREGROUND_CHANNEL_ID)
                .setContentText(text)
                .setSmallIcon(R.drawable.notification)
                .setContentIntent(pendingIntent)
                .build()

            // The three flags are combined with or and replace any the builder set, marking an
            // ongoing foreground-service notification that clear-all leaves alone.
            notification.flags = Notification.FLAG_FOREGROUND_SERVICE or
                Notification.FLAG_NO_CLEAR or
                Notification.FLAG_ONGOING_EVENT

            return PrepareForStudyServiceNotification(notification)
        }

        private fun getPendingIntent(context: Context) : PendingIntent {
            // This is null when the package has no launcher activity, and the safe call below then
            // skips setting flags.
            val defaultIntent : Intent? = context.packageManager
                .getLaunchIntentForPackage(context.packageName)

            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward and
            // closes the activities above it, instead of starting a new one.
            defaultIntent?.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

            return PendingIntent.getActivity(
                context,
                0,
                defaultIntent,
                flags,
            )
        }

    }
}
