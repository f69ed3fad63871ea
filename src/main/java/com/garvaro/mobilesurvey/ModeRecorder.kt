/*
 * While a trip runs, listens to the accelerometer and writes each reading's deviation from gravity
 * to the current trip's mode database. start, stop and onSensorChanged are synchronized on the
 * recorder, so a sample is never written while the database is being opened or closed. start does
 * nothing in long-distance mode, while already started, or when the device has no accelerometer.
 */
package com.garvaro.mobilesurvey

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * While a trip runs, records the phone's motion from the accelerometer into the trip's mode
 * database. Long-distance mode records none.
 */
class ModeRecorder(
    private val context: Context,
    private val inLongDistanceMode: Boolean,
    private val activationCode: String
) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var modeDb: ModeDatabase? = null

    @Synchronized
    fun start() {
        // A second start while recording is a no-op, since modeDb is already set.
        if (inLongDistanceMode || modeDb != null) return
        val tripId = TripDatabase.getInstance(context).getCurrentId()
        // Without an accelerometer, no database file is created.
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        // The file is named from the current trip id, so samples go to the trip running at start
        // time.
        modeDb = ModeDatabase(context, ModeDatabase.getModeDBName(tripId, activationCode))
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
    }

    @Synchronized
    fun stop() {
        sensorManager.unregisterListener(this)
        modeDb?.close()
        // Clearing the field lets a later start open a new database.
        modeDb = null
    }

    @Synchronized
    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        // A phone at rest reads about 9.81 m/s² and gives about 0; a reading of (0, 0, 12) gives
        // about 2.19.
        val motion = abs(sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH)
        modeDb?.addSample(Time.getSystemMillis(), motion)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
