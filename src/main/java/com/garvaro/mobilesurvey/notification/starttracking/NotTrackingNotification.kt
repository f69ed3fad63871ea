/*
 * Builds the persistent, time-sensitive reminder for when recording is not running; its action
 * uses the start PendingIntent from BreadCrumbs. The companion's build reads translated text, adds
 * the start-recording action and overwrites the flags. ShowNotificationImpl then shows the wrapped
 * result under id 10000.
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

private const val NOTIFICATION_ID = 10000

class NotTrackingNotification(val notification: Notification) :
    ShowNotification by ShowNotificationImpl(notification, NOTIFICATION_ID) {

    companion object : NotificationDismissalDecorator(NOTIFICATION_ID) {

        fun build(context: Context): NotTrackingNotification {
            // The nullable cast passes a missing key through as null, so the notification has no
            // body text; a value of another type throws ClassCastException.
            val text = Constants.translations["NOTIFICATION_NOT_TRACKING_TEXT"] as String?
            val startRecordingIntent = BreadCrumbs.createPendingIntent(context)
            val builder = NotificationUtils.createRMoveNotificationBuilder(context)
                .setContentText(text)

            val notification = builder
                .setBasicRMoveNotification()
                .addStartRecordingAction(startRecordingIntent)
                .setTimeSensitive()
                .build()

            // This overwrites the builder's flags rather than adding to them, and FLAG_NO_CLEAR
            // keeps clear-all from removing the notification.
            notification.flags = Notification.FLAG_NO_CLEAR
            return NotTrackingNotification(notification)
        }
    }
}
