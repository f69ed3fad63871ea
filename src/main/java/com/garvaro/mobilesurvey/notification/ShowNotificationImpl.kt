package com.garvaro.mobilesurvey.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * Implementation of [ShowNotification] which posts a built notification.
 *
 * @param notification is the built [Notification] which can be shown.
 * @param notificationId is the ID used to identify the notification.
 */
class ShowNotificationImpl(
    private val notification: Notification,
    private val notificationId: Int
) : ShowNotification {

    /**
     * Posting again with the same [notificationId] replaces the earlier notification instead of
     * adding a second one.
     */
    @SuppressLint("MissingPermission")
    override fun show(context: Context) = NotificationManagerCompat.from(context)
        .notify(notificationId, notification)

}
