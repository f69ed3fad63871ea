package com.garvaro.mobilesurvey

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

/**
 * Sets alarms that fire while the device idles: exact when the app may schedule exact alarms,
 * inexact otherwise.
 */
class RMoveAlarmManagerCompat(context: Context) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun setAndAllowWhileIdle(type: Int, triggerAtMillis: Long, operation: PendingIntent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation)
        } else {
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation)
        }
    }

    fun cancelAlarm(operation: PendingIntent) {
        alarmManager.cancel(operation)
    }
}
