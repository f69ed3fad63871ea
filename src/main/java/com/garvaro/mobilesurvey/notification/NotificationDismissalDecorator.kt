package com.garvaro.mobilesurvey.notification

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * Gives a notification's companion the id it posts under and a way to take it down.
 */
open class NotificationDismissalDecorator(val notificationId: Int) {

    fun dismiss(context: Context) {
        NotificationManagerCompat.from(context).cancel(notificationId)
    }
}
