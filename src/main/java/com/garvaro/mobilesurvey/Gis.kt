package com.garvaro.mobilesurvey

import android.content.Context
import android.location.Location

/**
 * Coordinates are stored as whole microdegrees; distances are whole meters.
 */
class Gis private constructor(context: Context) {

    /**
     * Two points this close (the geofence radius) count as the same place.
     */
    val nearMeters: Int = context.getSharedPreferences("rsg.ms.17", Context.MODE_PRIVATE).getInt("rsg.ms.27", 0)

    companion object {
        private const val SCALE = 1_000_000.0

        fun getInstance(context: Context) = Gis(context)

        fun toInt(degrees: Double): Int = Math.round(degrees * SCALE).toInt()

        fun toDegrees(value: Int): Double = value / SCALE

        fun getDistance(lat: Int, lon: Int, location: Location): Int =
            getDistance(lat, lon, toInt(location.latitude), toInt(location.longitude))

        fun getDistance(latA: Int, lonA: Int, latB: Int, lonB: Int): Int {
            val results = FloatArray(1)
            Location.distanceBetween(toDegrees(latA), toDegrees(lonA), toDegrees(latB), toDegrees(lonB), results)
            return Math.round(results[0])
        }
    }
}
