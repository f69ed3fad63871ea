package com.garvaro.mobilesurvey

import android.content.Context
import android.location.Location
import android.util.Log

/**
 * The app's log. An important message goes out at info level, the rest at debug level.
 */
object Logger {
    private const val TAG = "MobileSurvey"

    fun log(context: Context, msg: String) {
        log(context, msg, false)
    }

    fun log(context: Context, msg: String, important: Boolean) {
        if (important) Log.i(TAG, msg) else Log.d(TAG, msg)
    }

    fun log(context: Context, msg: String, location: Location?, important: Boolean) {
        log(context, "$msg @${location?.latitude},${location?.longitude} ±${location?.accuracy} t${location?.time}", important)
    }
}
