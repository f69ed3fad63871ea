package com.garvaro.mobilesurvey.notification

import android.content.Context

/**
 * Functional interface for showing a notification.
 */
fun interface ShowNotification {

    /**
     * Takes the context at show time, so implementations need not hold one.
     */
    fun show(context: Context)

}
