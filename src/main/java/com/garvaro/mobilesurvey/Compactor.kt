package com.garvaro.mobilesurvey

import android.location.Location

/**
 * A trip's origin: its start time (seconds) and start position (Gis integers). Points of the trip
 * are stored as deltas from it.
 */
class Compactor(val seconds: Int, val lat: Int, val lon: Int) {

    constructor(location: Location, seconds: Int) :
        this(seconds, Gis.toInt(location.latitude), Gis.toInt(location.longitude))

    fun latDelta(location: Location) = Gis.toInt(location.latitude) - lat

    fun lonDelta(location: Location) = Gis.toInt(location.longitude) - lon

    fun secondsDelta(location: Location) = (location.time / 1000).toInt() - seconds

    fun toLocation(latDelta: Int, lonDelta: Int, secondsDelta: Int, provider: String?): Location =
        Location(provider).apply {
            latitude = Gis.toDegrees(lat + latDelta)
            longitude = Gis.toDegrees(lon + lonDelta)
            time = (seconds + secondsDelta) * 1000L
        }
}
