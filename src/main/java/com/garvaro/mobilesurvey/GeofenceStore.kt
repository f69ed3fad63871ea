package com.garvaro.mobilesurvey

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.garvaro.mobilesurvey.extensions.setupAppEntrypoint
import com.garvaro.mobilesurvey.notification.starttracking.GeofenceExitNotification

/**
 * Keeps the geofence around the last stop, radius rsg.ms.27 meters, through the platform's
 * proximity alert. Leaving it posts [GeofenceExitNotification].
 */
class GeofenceStore private constructor(private val context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Replaces the geofence with one around [location]; null only removes it.
     */
    @SuppressLint("MissingPermission")
    fun setGeofence(location: Location?) {
        val exitIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, ExitReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        locationManager.removeProximityAlert(exitIntent)
        location ?: return
        val radius = context.getSharedPreferences("rsg.ms.17", Context.MODE_PRIVATE).getInt("rsg.ms.27", 0).toFloat()
        locationManager.addProximityAlert(location.latitude, location.longitude, radius, -1, exitIntent)
    }

    /**
     * Gets the proximity alert; leaving the geofence prompts the user to record the trip from
     * the latest known location.
     */
    class ExitReceiver : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true)) return
            context.setupAppEntrypoint()
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            GeofenceExitNotification.build(context, location).show(context)
        }
    }

    companion object : SingletonHolder<GeofenceStore, Context>({ GeofenceStore(it.applicationContext) })
}
