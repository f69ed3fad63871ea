/*
 * Runs as a started service that turns GPS fixes into one trip through the TripRecorder singleton.
 * The first start without the stop flag prepares the app, dismisses start-tracking prompts, takes
 * the recorder, calls closeUnstoppedTrips on it and asks for GPS updates on the main looper. Later
 * starts reuse that setup and only hand on a location if the intent carries one. The first fix,
 * whether handed in or from GPS, starts the trip as STARTING, and each later fix is saved as
 * MOVING. A start carrying the stop flag, or the service's destruction, removes the updates, ends
 * a started trip as STOPPED and releases the recorder singleton.
 */
package com.garvaro.mobilesurvey

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.IntentCompat
import com.garvaro.mobilesurvey.extensions.getAppPreferences
import com.garvaro.mobilesurvey.extensions.isParticipantRegistered
import com.garvaro.mobilesurvey.extensions.setupAppEntrypoint
import com.garvaro.mobilesurvey.notification.NotificationUtils

/**
 * A true STOP_KEY extra asks the service to finish, and a LOCATION_KEY extra carries a Location to
 * start the trip from.
 */
private const val STOP_KEY = "STOP_KEY"
private const val LOCATION_KEY = "LOCATION_KEY"

/**
 * The location recorder: feeds the platform's location fixes to [TripRecorder] as one trip, from
 * the first fix until the stop request.
 */
class BreadCrumbs : Service(), LocationListener {

    /**
     * Tagged onto each point given to TripRecorder: STARTING for the first fix, MOVING for later
     * ones and STOPPED for the end.
     */
    enum class State { STARTING, MOVING, STOPPED }

    /**
     * Set from the first non-stop start until stopRecording, and so it also marks whether location
     * updates are registered.
     */
    private var tripRecorder: TripRecorder? = null
    /**
     * True once a fix has started a trip; it decides whether a fix starts or extends the trip, and
     * whether stopping has a trip to end.
     */
    private var tripStarted = false

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A stop request finishes the service even when nothing was recording, because
        // stopRecording returns early without a recorder.
        if (intent?.getBooleanExtra(STOP_KEY, false) == true) {
            stopRecording()
            stopSelf()
            return START_NOT_STICKY
        }
        // Setup runs once per recording, so a repeated start such as a second geofence exit only
        // delivers its location below.
        if (tripRecorder == null) {
            applicationContext.setupAppEntrypoint()
            NotificationUtils.dismissStartTrackingNotifications(this)
            tripRecorder = TripRecorder.getInstance(this).apply { closeUnstoppedTrips() }
            // Asks for GPS fixes spaced MIN_UPDATE_MILLIS apart with no distance threshold,
            // delivered on the main looper.
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_MILLIS, 0f, this, Looper.getMainLooper())
        }
        // The geofence exit hands on where the user left, as the trip's first point.
        intent?.let { IntentCompat.getParcelableExtra(it, LOCATION_KEY, Location::class.java) }?.let { onLocationChanged(it) }
        // START_STICKY lets the system recreate the service after it is killed; with a null intent
        // that start repeats setup and hands in no location.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        // Fixes that arrive after stopRecording has cleared the recorder are dropped.
        val recorder = tripRecorder ?: return
        if (tripStarted) {
            recorder.saveLocation(location, State.MOVING)
        } else {
            recorder.startTrip(location, State.STARTING)
            tripStarted = true
        }
    }

    override fun onDestroy() {
        stopRecording()
        super.onDestroy()
    }

    private fun stopRecording() {
        val recorder = tripRecorder ?: return
        locationManager().removeUpdates(this)
        // Only a trip that received a first fix is ended; with no fix there is no trip to close.
        if (tripStarted) recorder.endActiveTrip(null, null, false, State.STOPPED)
        tripStarted = false
        tripRecorder = null
        TripRecorder.releaseInstance()
    }

    private fun locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    companion object {
        private const val MIN_UPDATE_MILLIS = 1000L

        fun createIntent(context: Context) = Intent(context, BreadCrumbs::class.java)

        /**
         * Request code 0 keeps this PendingIntent apart from the geofence-exit one, which uses
         * code 1, so neither replaces the other.
         */
        fun createPendingIntent(context: Context): PendingIntent =
            PendingIntent.getService(context, 0, createIntent(context), PendingIntent.FLAG_IMMUTABLE)

        /**
         * FLAG_UPDATE_CURRENT swaps in the latest location extra on each call; a null location
         * gives the trip no handed-in first point.
         */
        fun createGeofenceExitPendingIntent(context: Context, location: Location?): PendingIntent =
            PendingIntent.getService(
                context, 1, createIntent(context).putExtra(LOCATION_KEY, location),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        /**
         * Ends the running trip and the service, through onStartCommand like PrepareForStudyService.
         */
        fun stop(context: Context) {
            context.startService(createIntent(context).putExtra(STOP_KEY, true))
        }
    }
}

/**
 * A start-recording prompt goes only to a registered participant who gets notifications.
 */
fun BreadCrumbs.Companion.canPostStartRecordingNotification(context: Context): Boolean =
    context.getAppPreferences().isParticipantRegistered() && NotificationManagerCompat.from(context).areNotificationsEnabled()
