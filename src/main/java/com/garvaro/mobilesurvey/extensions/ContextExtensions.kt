package com.garvaro.mobilesurvey.extensions

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.garvaro.mobilesurvey.Constants
import com.garvaro.mobilesurvey.notification.NotificationUtils

/**
 * Determines if a service is running by traversing through system services.
 */
@Suppress("DEPRECATION")
fun <T : Any?> Context.isServiceRunning(serviceClass: Class<T>): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Integer.MAX_VALUE asks for every service the system will report. Since Android 8.0 this list
    // holds only the caller's own services.
    val runningServices = manager.getRunningServices(Integer.MAX_VALUE)
    if (runningServices.isNotEmpty()) {
        for (runningService in runningServices) {
            // Matching is by fully qualified class name.
            if (serviceClass.name == runningService.service.className) {
                return true
            }
        }
    }
    return false
}

/**
 * Whether or not the app is in the foreground.
 *
 * Only the first running process reported by the system is checked.
 *
 * @return true if the app is in the foreground, false if it is not or if no info could be retrieved
 */
fun Context.isAppInForeground(): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    // `!!` throws if the system reports null instead of a list.
    val appProcessInfoList = activityManager.runningAppProcesses!!
    return if (appProcessInfoList.isNotEmpty()) {

        // Only the first reported process is inspected. If it belongs to another package, the
        // result is false.
        val appProcessInfo = appProcessInfoList.first()

        // A process hosting a foreground service also counts as foreground.
        val isForeground = appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
        return appProcessInfo.processName == packageName && isForeground
    } else {
        false
    }
}

/**
 * Extension function that performs tasks required before an entrypoint into the app's logic.
 */
fun Context.setupAppEntrypoint() {
    // Translations load first because channel names below are read from [Constants.translations]
    // with `!!`.
    Constants.setTranslationsIfNeeded(this)

    // NotificationChannel exists only from Android 8.0 (API 26).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationUtils.createNotificationChannels(this)
    }
}

/**
 * Extension function to access this application's [SharedPreferences] file.
 */
fun Context.getAppPreferences(): SharedPreferences = getSharedPreferences("rsg.ms.17", Context.MODE_PRIVATE)!!
