/*
 * Builds a persistent, time-sensitive notification that offers to start recording after a geofence
 * exit, and passes the optional exit location into the action's PendingIntent. The companion's
 * build takes body text from the translations map, adds the start-recording action and wraps the
 * result. Showing it is delegated to ShowNotificationImpl under this file's id.
 */
package com.garvaro.mobilesurvey.notification.starttracking

import android.app.Notification
import android.content.Context
import android.location.Location
import com.garvaro.mobilesurvey.BreadCrumbs
import com.garvaro.mobilesurvey.Constants
import com.garvaro.mobilesurvey.notification.NotificationDismissalDecorator
import com.garvaro.mobilesurvey.notification.NotificationUtils
import com.garvaro.mobilesurvey.notification.ShowNotification
import com.garvaro.mobilesurvey.notification.ShowNotificationImpl
import com.garvaro.mobilesurvey.notification.addStartRecordingAction
import com.garvaro.mobilesurvey.notification.setBasicRMoveNotification
import com.garvaro.mobilesurvey.notification.setTimeSensitive

/**
 * The same id is used for showing and for the companion's NotificationDismissalDecorator base, so
 * both refer to one posted notification.
 */
private const val NOTIFICATION_ID = 10001

class GeofenceExitNotification(val notification: Notification) :
    ShowNotification by ShowNotificationImpl(notification, NOTIFICATION_ID) {

    companion object : NotificationDismissalDecorator(NOTIFICATION_ID) {

        fun build(context: Context, location: Location?): GeofenceExitNotification {
            val startRecordingIntent =
                BreadCrumbs.createGeofenceExitPendingIntent(context, location)

            val text =
                Constants.translations["NOTIFICATION_GEOFENCE_EXITED_TEXT"] as String?

            val builder = NotificationUtils.createRMoveNotificationBuilder(context)
                .setContentText(text)

            val notification = builder
                .setBasicRMoveNotification()
                .addStartRecordingAction(startRecordingIntent)
                .setTimeSensitive()
                .build()

            // Plain assignment replaces every flag the builder set, leaving only FLAG_NO_CLEAR, so
            // clear-all does not remove it.
            notification.flags = Notification.FLAG_NO_CLEAR

            return GeofenceExitNotification(notification)
        }
    }
}
