package com.garvaro.mobilesurvey.extensions

import android.content.SharedPreferences
import com.garvaro.mobilesurvey.Time

/**
 * Returns the seconds until trip collection should start.
 */
@Throws(IllegalStateException::class)
fun SharedPreferences.getSecondsUntilTripCollection(): Long {
    val currentSeconds = Time.getSystemSeconds()
    val fullDaySeconds = Time.getSecondsForHoursAndMinutes(24, 0)

    // -1 marks a missing start time, which throws rather than returning a wait.
    val startSeconds = getLong("rsg.ms.34", -1)
    if (startSeconds == -1L) {
        throw IllegalStateException("BC Unknown start time")
    }

    // Counts down to one 24-hour span before the stored start. With start 1,000,000, a span of
    // 86,400 and now 900,000, this gives 13,600.
    val secondsUntilStart = startSeconds - fullDaySeconds - currentSeconds

    // Clamped so a moment already passed reads as "start now".
    return if (secondsUntilStart < 0) 0L else secondsUntilStart
}

/**
 * Determines if trip collection should start yet.
 *
 * @see getSecondsUntilTripCollection
 */
@Throws(IllegalStateException::class)
fun SharedPreferences.isBeforeTripCollectionTime(): Boolean {
    val secondsUntilTripCollection = getSecondsUntilTripCollection()
    // Zero, including a clamped past time, means collection may begin.
    return secondsUntilTripCollection > 0L
}

/**
 * Whether the local storage says that the participant is registered or not.
 *
 * @return true if the participant is registered locally, else false
 */
fun SharedPreferences.isParticipantRegistered() = getString("rsg.ms.16", null) != null
