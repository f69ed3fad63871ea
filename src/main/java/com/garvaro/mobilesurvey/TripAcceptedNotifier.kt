/*
 * Logs each call with the trip id and, only when the trip is notifiable, builds a notification
 * whose tap opens the app's launch intent. It hands that notification to ShowNotificationImpl
 * under one fixed id.
 */
package com.garvaro.mobilesurvey

import android.app.PendingIntent
import android.content.Context
import com.garvaro.mobilesurvey.extensions.setupAppEntrypoint
import com.garvaro.mobilesurvey.notification.NotificationUtils
import com.garvaro.mobilesurvey.notification.ShowNotificationImpl
import com.garvaro.mobilesurvey.notification.setBasicRMoveNotification

private const val NOTIFICATION_ID = 10003

/**
 * Tells the user that a trip was recorded, with a notification that opens the app.
 */
object TripAcceptedNotifier {

    fun broadcastTripAccepted(context: Context, notifiable: Boolean, tripId: Long) {
        Logger.log(context, "TripAcceptedNotifier $tripId notifiable: $notifiable", true)
        // Trips that are not notifiable are still logged but show nothing.
        if (!notifiable) return
        context.setupAppEntrypoint()
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        // FLAG_IMMUTABLE stops the receiver from altering the launch intent.
        val openApp = PendingIntent.getActivity(
            context, 0, context.packageManager.getLaunchIntentForPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationUtils.createRMoveNotificationBuilder(context)
            .setContentText(Constants.translations["NOTIFICATION_TRIP_ACCEPTED_TEXT"] as String?)
            .setContentIntent(openApp)
            .setBasicRMoveNotification()
            .build()
        // Every call uses NOTIFICATION_ID, so a newer accepted trip takes the slot of the previous
        // one rather than adding another.
        ShowNotificationImpl(notification, NOTIFICATION_ID).show(context)
    }
}
