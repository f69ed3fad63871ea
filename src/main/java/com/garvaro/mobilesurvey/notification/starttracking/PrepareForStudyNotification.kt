/*
 * Builds the persistent, time-sensitive notification that asks the user to prepare for the study;
 * its start-recording action launches PrepareForStudyService rather than BreadCrumbs. Build reads
 * translated text, attaches the service PendingIntent, sets FLAG_NO_CLEAR and wraps the
 * notification for display through ShowNotificationImpl under id 10002.
 */
package com.garvaro.mobilesurvey.notification.starttracking

import android.app.Notification
import android.content.Context
import com.garvaro.mobilesurvey.Constants
import com.garvaro.mobilesurvey.notification.NotificationDismissalDecorator
import com.garvaro.mobilesurvey.notification.NotificationUtils
import com.garvaro.mobilesurvey.notification.ShowNotification
import com.garvaro.mobilesurvey.notification.ShowNotificationImpl
import com.garvaro.mobilesurvey.notification.addStartRecordingAction
import com.garvaro.mobilesurvey.notification.setBasicRMoveNotification
import com.garvaro.mobilesurvey.notification.setTimeSensitive
import com.garvaro.mobilesurvey.prepareforstudy.PrepareForStudyService

private const val NOTIFICATION_ID = 10002

class PrepareForStudyNotification(val notification: Notification) :
    ShowNotification by ShowNotificationImpl(notification, NOTIFICATION_ID) {

    companion object : NotificationDismissalDecorator(NOTIFICATION_ID) {

        fun build(context: Context): PrepareForStudyNotification {
            val text =
                Constants.translations["NOTIFICATION_PREPARE_FOR_STUDY_TEXT"] as String?

            val pendingIntent = PrepareForStudyService.createPendingIntent(context)
            val builder = NotificationUtils.createRMoveNotificationBuilder(context)
                .setContentText(text)

            val notification = builder
                .setBasicRMoveNotification()
                .addStartRecordingAction(pendingIntent)
                .setTimeSensitive()
                .build()

            // Assignment drops any flags the builder set, so FLAG_NO_CLEAR is the only one left.
            notification.flags = Notification.FLAG_NO_CLEAR
            return PrepareForStudyNotification(notification)
        }
    }
}
