@file:JvmName("NotificationUtilsKt")

package com.garvaro.mobilesurvey.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.garvaro.mobilesurvey.Constants
import com.garvaro.mobilesurvey.notification.starttracking.GeofenceExitNotification
import com.garvaro.mobilesurvey.notification.starttracking.NotTrackingNotification
import com.garvaro.mobilesurvey.notification.starttracking.PrepareForStudyNotification

/**
 * Named after notification channel used on Android 8.0+ for foreground services.
 */
const val FOREGROUND_CHANNEL_ID = "FOREGROUND"

/**
 * A notification channel without the properties of [TIME_SENSITIVE_NOTIFICATION_CHANNEL_ID].
 */
const val DEFAULT_NOTIFICATION_CHANNEL_ID = "DEFAULT_NOTIFICATION_CHANNEL_ID"

/**
 * A notification channel for time-sensitive notifications.
 *
 * On Android 7 and lower, the value of this string does not matter at all.
 * On Android 8+, changing this string is a way of updating all the properties of
 * a notification which already exists for all users.
 */
const val TIME_SENSITIVE_NOTIFICATION_CHANNEL_ID = "TIME_SENSITIVE_NOTIFICATION_CHANNEL_ID"

/**
 * Notification Utilities for Recruit Move.
 */
object NotificationUtils {

    /**
     * Needs Android 8.0+ and loaded translations. Repeating a call with an existing ID does not
     * duplicate the channel; the system keeps it and may update its name.
     */
    fun createNotificationChannels(context: Context) {
        createTimeSensitiveNotificationChannel(context)
        createDefaultNotificationChannel(context)
        createForegroundNotificationChannel(context)
    }

    /**
     * Creates a [NotificationCompat.Builder] suited for use with Recruit Move.
     *
     * @param context used to create the builder
     *
     * @return a builder on the default notification channel.
     */
    fun createRMoveNotificationBuilder(context: Context): NotificationCompat.Builder = NotificationCompat.Builder(context, DEFAULT_NOTIFICATION_CHANNEL_ID)

    /**
     * Each start-tracking notification is dismissed independently of the others.
     */
    fun dismissStartTrackingNotifications(context: Context) {
        GeofenceExitNotification.dismiss(context)
        NotTrackingNotification.dismiss(context)
        PrepareForStudyNotification.dismiss(context)
    }

    /**
     * Creates a Time Sensitive Notification Channel if it doesn't already exist.
     */
    private fun createTimeSensitiveNotificationChannel(context: Context) {
        // Throws NullPointerException if this translation is absent.
        val channelName = Constants.translations["NOTIFICATION_CHANNEL_ALERT_TITLE"]!! as String
        createNotificationChannel(
            context,
            TIME_SENSITIVE_NOTIFICATION_CHANNEL_ID,
            channelName,
            NotificationManager.IMPORTANCE_HIGH
        )
    }

    private fun createDefaultNotificationChannel(context: Context) {
        // Uses the same name as the time-sensitive channel, so the two differ in system settings
        // only by importance.
        val channelName = Constants.translations["NOTIFICATION_CHANNEL_ALERT_TITLE"]!! as String
        createNotificationChannel(
            context,
            DEFAULT_NOTIFICATION_CHANNEL_ID,
            channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        )
    }

    /**
     * Creates a Foreground Service Notification Channel if it doesn't already exist.
     */
    private fun createForegroundNotificationChannel(context: Context) {
        // Low importance keeps the ongoing foreground-service notification silent.
        val channelName = Constants.translations["NOTIFICATION_CHANNEL_FOREGROUND_TITLE"]!! as String
        createNotificationChannel(
            context,
            FOREGROUND_CHANNEL_ID,
            channelName,
            NotificationManager.IMPORTANCE_LOW
        )
    }

    /**
     * Creates a notification channel.
     *
     * @param channelId Id of the channel to create and refer to in later channel-specific API calls
     * @param channelName User friendly notification channel name
     * @param importance One of the [NotificationManager.IMPORTANCE_DEFAULT],
     * [NotificationManager.IMPORTANCE_LOW], [NotificationManager.IMPORTANCE_HIGH], etc. values.
     */
    private fun createNotificationChannel(context: Context, channelId: String, channelName: String, importance: Int) {
        // The ID identifies the channel. The user can later change its importance, overriding the
        // value set here.
        val channel = NotificationChannel(channelId, channelName, importance)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}
