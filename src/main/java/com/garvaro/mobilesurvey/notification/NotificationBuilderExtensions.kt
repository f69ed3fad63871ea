package com.garvaro.mobilesurvey.notification

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import capacitor.cordova.android.plugins.R
import com.garvaro.mobilesurvey.Constants

/**
 * Sets notification properties which apply to all Recruit Move notifications.
 * These properties are described in each function.
 */
fun NotificationCompat.Builder.setBasicRMoveNotification(): NotificationCompat.Builder = apply {
    // Set an icon specific to Recruit Move.
    setSmallIcon(R.drawable.notification)
    // Auto cancel on click.
    setAutoCancel(true)
}

/**
 * Sets notification properties which make the notification alert time-sensitive.
 */
fun NotificationCompat.Builder.setTimeSensitive(): NotificationCompat.Builder = apply {
    // Set priority to alert user. On Android 8.0+ this is meaningless.
    priority = NotificationCompat.PRIORITY_HIGH
    // Set channel ID for time sensitive notifications.
    setChannelId(TIME_SENSITIVE_NOTIFICATION_CHANNEL_ID)
}

/**
 * Adds a "start recording" action which fires [pendingIntent].
 */
fun NotificationCompat.Builder.addStartRecordingAction(pendingIntent: PendingIntent): NotificationCompat.Builder = apply {
    // A missing translation gives a null action title, and a non-String value throws
    // ClassCastException.
    val actionText = Constants.translations["NOTIFICATION_ACTION_START_RECORDING_TEXT"] as String?
    addAction(R.drawable.notification_warn, actionText, pendingIntent)
}
