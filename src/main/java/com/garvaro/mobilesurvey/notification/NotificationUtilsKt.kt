@file:JvmName("NotificationUtilsKt")

package com.garvaro.mobilesurvey.notification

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
