package com.garvaro.mobilesurvey

import java.util.Calendar
import java.util.TimeZone

/**
 * Clock and day arithmetic. Days are yyyymmdd integers; a day of 0 or past the month's end rolls
 * into the neighbouring month, so "yyyymmdd - 1" on the first of a month means the day before.
 */
object Time {

    fun getSystemMillis(): Long = System.currentTimeMillis()

    fun getSystemSeconds(): Int = (getSystemMillis() / 1000).toInt()

    fun getTzOffsetSeconds(): Int = TimeZone.getDefault().getOffset(getSystemMillis()) / 1000

    fun getSecondsForHoursAndMinutes(hours: Int, minutes: Int): Int = hours * 3600 + minutes * 60

    fun getYyyyMmDd(seconds: Int, tzOffsetSeconds: Int): Int {
        val c = utcCalendar()
        c.timeInMillis = (seconds.toLong() + tzOffsetSeconds) * 1000
        return toYyyyMmDd(c)
    }

    fun getInclusiveDaysBetween(ymdA: Int, ymdB: Int): Int =
        ((toCalendar(ymdB).timeInMillis - toCalendar(ymdA).timeInMillis) / DAY_MILLIS).toInt() + 1

    internal fun addDays(ymd: Int, days: Int): Int {
        val c = toCalendar(ymd)
        c.add(Calendar.DAY_OF_MONTH, days)
        return toYyyyMmDd(c)
    }

    private const val DAY_MILLIS = 86_400_000L

    private fun utcCalendar(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

    private fun toCalendar(ymd: Int): Calendar = utcCalendar().apply {
        clear()
        set(ymd / 10000, ymd / 100 % 100 - 1, ymd % 100)
    }

    private fun toYyyyMmDd(c: Calendar): Int =
        c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH)
}
