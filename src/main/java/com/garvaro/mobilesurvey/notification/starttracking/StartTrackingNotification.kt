/*
 * Builds the time-sensitive prompt to start tracking, whose action uses the start PendingIntent
 * from BreadCrumbs. Build reads translated text, adds the action and wraps the notification for
 * display through ShowNotificationImpl. It uses id 10004, the value
 * PrepareForStudyServiceNotification also declares.
 */
package com.garvaro.mobilesurvey.notification.starttracking

import android.app.Notification
import android.content.Context
import com.garvaro.mobilesurvey.BreadCrumbs
import com.garvaro.mobilesurvey.Constants
import com.garvaro.mobilesurvey.notification.NotificationDismissalDecorator
import com.garvaro.mobilesurvey.notification.NotificationUtils
import com.garvaro.mobilesurvey.notification.ShowNotification
import com.garvaro.mobilesurvey.notification.ShowNotificationImpl
import com.garvaro.mobilesurvey.notification.addStartRecordingAction
import com.garvaro.mobilesurvey.notification.setBasicRMoveNotification
import com.garvaro.mobilesurvey.notification.setTimeSensitive

private const val NOTIFICATION_ID = 10004

class StartTrackingNotification(val notification: Notification) :
    ShowNotification by ShowNotificationImpl(notification, NOTIFICATION_ID) {

    companion object : NotificationDismissalDecorator(NOTIFICATION_ID) {

        fun build(context: Context): StartTrackingNotification {
            // This is the same start action that NotTrackingNotification attaches.
            val startRecordingIntent = BreadCrumbs.createPendingIntent(context)

            val text =
                Constants.translations["NOTIFICATION_START_TRACKING_TEXT"] as String?

            val builder = NotificationUtils.createRMoveNotificationBuilder(context)
                .setContentText(text)

            val notification = builder
                .setBasicRMoveNotification()
                .addStartRecordingAction(startRecordingIntent)
                .setTimeSensitive()
                .build()

            // No flags are assigned after build, so unlike the other start-tracking notifications
            // it keeps the builder's flags and has no FLAG_NO_CLEAR.
            return StartTrackingNotification(notification)
        }
    }
}
