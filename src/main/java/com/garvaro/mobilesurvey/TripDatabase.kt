/*
 * Stores trips in SQLite and remembers the trip being recorded in currentId. startTrip inserts a
 * row and sets currentId; updateLocDbName and cancelTrip act on that id. endTrip and
 * closeUnstoppedTrip write stop values through finish, which clears currentId when it is the
 * finished trip. Interrupted legs are chained to a journey's first leg through startTripId. Reads
 * go through CursorHelper, and the surveyable queries count only trips that are both shown and
 * closed.
 */
package com.garvaro.mobilesurvey

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import com.garvaro.mobilesurvey.DB.Companion.TABLE_TRIP
import com.garvaro.mobilesurvey.DB.Companion.TRIP_COL_APP_DIED
import com.garvaro.mobilesurvey.DB.Companion.TRIP_COL_CLOSE_TIME
import com.garvaro.mobilesurvey.DB.Companion.TRIP_COL_DAY
import com.garvaro.mobilesurvey.DB.Companion.TRIP_COL_HAS_SURVEY
import com.garvaro.mobilesurvey.DB.Companion.TRIP_COL_ID
import com.garvaro.mobilesurvey.DB.Companion.TRIP_COL_LOCATION_TIMEOUT
import com.garvaro.mobilesurvey.DB.Companion.TRIP_COL_SHOW_IN_UI
import com.garvaro.mobilesurvey.DB.Companion.TRIP_COL_START_TIME
import com.garvaro.mobilesurvey.DB.Companion.TRIP_COL_START_TRIP_ID
import com.garvaro.mobilesurvey.DB.Companion.TRIP_COL_STOP_TIME

/**
 * The trip table. A trip is closed once it has a close time; a long-distance trip that was
 * interrupted (app died, location timed out) keeps its stop but stays open until it is closed
 * later, and the next trip links to it as a leg of the same journey through startTripId.
 */
class TripDatabase private constructor(private val context: Context) {

    /**
     * All reads and writes in this class go through this one handle, including the transaction
     * calls below.
     */
    private val db: SQLiteDatabase = DB.getDatabase(context)
    /**
     * -1 means no trip is in progress. startTrip sets it, and finish and cancelTrip reset it.
     * Queries that exclude the current trip compare against it.
     */
    private var currentId = -1L
    /**
     * Study bounds in seconds. -1 leaves that side open; see withinStudy.
     */
    private var studyStart = -1L
    private var studyStop = -1L

    /**
     * Usual SQLite order: begin, then commitTransaction to mark success, then endTransaction.
     * Ending without commitTransaction rolls the work back.
     */
    fun beginTransaction() = db.beginTransaction()

    fun commitTransaction() = db.setTransactionSuccessful()

    fun endTransaction() = db.endTransaction()

    /**
     * Both bounds are inclusive in withinStudy. For example, with a range of (100, 200), second
     * 200 is inside and second 201 is not.
     */
    fun setStudyTimeRange(startTime: Long, stopTime: Long) {
        studyStart = startTime
        studyStop = stopTime
    }

    /**
     * -1 marks an unknown bound, which does not limit the study.
     */
    fun withinStudy(seconds: Int) =
        (studyStart == -1L || seconds >= studyStart) && (studyStop == -1L || seconds <= studyStop)

    fun getCurrentId() = currentId

    /**
     * Must run before updateLocDbName or cancelTrip, since those act on the currentId set here.
     */
    fun startTrip(compactor: Compactor, authCode: String): Long {
        // Finds the newest interrupted leg that has stopped but is still open. The new trip
        // becomes the next leg of that journey.
        val interrupted = CursorHelper(db.rawQuery(
            "SELECT * FROM $TABLE_TRIP WHERE $TRIP_COL_STOP_TIME IS NOT NULL AND $TRIP_COL_CLOSE_TIME IS NULL " +
                "AND ($TRIP_COL_APP_DIED = 1 OR $TRIP_COL_LOCATION_TIMEOUT = 1) ORDER BY $TRIP_COL_ID DESC LIMIT 1", null
        )).onlyTypedMap
        // The offset is read once, so the stored day and the stored offset agree. For example, a
        // start at 23:30 UTC with an offset of +3600 is filed under the next day.
        val tzOffset = Time.getTzOffsetSeconds()
        currentId = db.insertOrThrow(TABLE_TRIP, null, ContentValues().apply {
            put(DB.TRIP_COL_APP_V, AppInfo.getVersionName(context))
            put(TRIP_COL_START_TIME, compactor.seconds)
            put(DB.TRIP_COL_START_LAT, compactor.lat)
            put(DB.TRIP_COL_START_LON, compactor.lon)
            put(DB.TRIP_COL_AUTH_CODE, authCode)
            put(TRIP_COL_DAY, Time.getYyyyMmDd(compactor.seconds, tzOffset))
            put(DB.TRIP_COL_TZ_OFFSET, tzOffset)
            // Links to the interrupted leg's own startTripId when it has one, otherwise to its id.
            // If leg 9 points to 7, the new trip also points to 7, so every leg names the first
            // one.
            interrupted?.let { put(TRIP_COL_START_TRIP_ID, (it[TRIP_COL_START_TRIP_ID] ?: it[TRIP_COL_ID]) as Long) }
        })
        // currentId now names the new row; the insert throws on failure instead of returning -1.
        return currentId
    }

    /**
     * Writes to the trip in progress, so it needs a preceding startTrip.
     */
    fun updateLocDbName(locDbName: String) {
        update(currentId, ContentValues().apply { put(DB.TRIP_COL_LOC_DB_NAME, locDbName) })
    }

    /**
     * Removes the row entirely rather than marking it stopped.
     */
    fun cancelTrip() {
        deleteTrip(currentId)
        currentId = -1
    }

    fun deleteTrip(tripId: Long) {
        db.delete(TABLE_TRIP, "$TRIP_COL_ID = ?", arrayOf(tripId.toString()))
    }

    /**
     * Trips never given a stop time, excluding the one being recorded now.
     */
    fun getUnfinishedTrips(): List<Map<String, Any>> = CursorHelper(db.rawQuery(
        "SELECT * FROM $TABLE_TRIP WHERE $TRIP_COL_STOP_TIME IS NULL AND $TRIP_COL_ID != ?", arrayOf(currentId.toString())
    )).listOfTypedMaps

    /**
     * Records a stop for a trip left without one. It is always marked as app-died, and the
     * location-timeout column is not written.
     */
    fun closeUnstoppedTrip(tripId: Long, lastLoc: Location, furthestFromGeofenceMeters: Int,
                           furthestAfterPickupMeters: Int, pickupMeters: Int, roughSpeedAfterPickup: Int) {
        val values = stopValues(lastLoc, furthestFromGeofenceMeters, furthestAfterPickupMeters, pickupMeters, roughSpeedAfterPickup)
        values.put(TRIP_COL_APP_DIED, 1)
        // Stays open only when leftOpen's preference is set; otherwise it closes now.
        if (!leftOpen(true, false)) values.put(TRIP_COL_CLOSE_TIME, Time.getSystemSeconds())
        finish(tripId, values)
    }

    /**
     * Stores how a trip ended. [startLatLonTimeId] names the journey's first leg; when that is
     * another trip and this one closes, the earlier open legs are closed into it and hidden.
     */
    fun endTrip(startLatLonTimeId: Array<Number?>?, stopLoc: Location, dwellLocation: Location?, appDied: Boolean,
                locationTimeout: Boolean, tripId: Long?, roundTripSplitInfo: Map<String, Any>?,
                matchedCount0: Int, matchedCount1: Int, furthestFromGeofenceMeters: Int,
                furthestAfterPickupMeters: Int, pickupMeters: Int, roughSpeedAfterPickup: Int) {
        // A null tripId ends the trip in progress.
        val id = tripId ?: currentId
        val values = stopValues(stopLoc, furthestFromGeofenceMeters, furthestAfterPickupMeters, pickupMeters, roughSpeedAfterPickup)
        values.put(TRIP_COL_APP_DIED, if (appDied) 1 else 0)
        values.put(TRIP_COL_LOCATION_TIMEOUT, if (locationTimeout) 1 else 0)
        values.put(DB.TRIP_COL_MATCHED_COUNT_0, matchedCount0)
        values.put(DB.TRIP_COL_MATCHED_COUNT_1, matchedCount1)
        dwellLocation?.let {
            values.put(DB.TRIP_COL_DWELL_TIME, it.time / 1000)
            values.put(DB.TRIP_COL_DWELL_LAT, Gis.toInt(it.latitude))
            values.put(DB.TRIP_COL_DWELL_LON, Gis.toInt(it.longitude))
        }
        // An empty map counts as no split. When the map is not empty, each of the three keys must
        // hold a Long, or the cast throws.
        roundTripSplitInfo?.takeIf { it.isNotEmpty() }?.let {
            values.put(DB.TRIP_COL_SPLIT_LAT, it["splitLat"] as Long)
            values.put(DB.TRIP_COL_SPLIT_LON, it["splitLon"] as Long)
            values.put(DB.TRIP_COL_SPLIT_TIME, it["splitTime"] as Long)
        }
        // Index 3 of the array holds the journey's first-leg id. A null array or a null element
        // means no link.
        val journeyStartId = startLatLonTimeId?.get(3)?.toLong()
        // A trip that is its own first leg gets no startTripId.
        if (journeyStartId != null && journeyStartId != id) values.put(TRIP_COL_START_TRIP_ID, journeyStartId)
        // With the preference off, every trip closes here. With it on, only trips that neither
        // died nor timed out close here.
        val closing = !leftOpen(appDied, locationTimeout)
        if (closing) values.put(TRIP_COL_CLOSE_TIME, Time.getSystemSeconds())
        finish(id, values)
        // Closing the last leg also closes every earlier open leg of the same journey and hides
        // it. For example, closing trip 12 with journeyStartId 7 updates open rows below 12 whose
        // id is 7 or whose startTripId is 7. Trip 12 itself stays shown.
        if (closing && journeyStartId != null && journeyStartId != id) {
            db.execSQL(
                "UPDATE $TABLE_TRIP SET $TRIP_COL_CLOSE_TIME = ?, $TRIP_COL_SHOW_IN_UI = 0 WHERE $TRIP_COL_CLOSE_TIME IS NULL " +
                    "AND $TRIP_COL_ID < ? AND ($TRIP_COL_ID = ? OR $TRIP_COL_START_TRIP_ID = ?)",
                arrayOf(Time.getSystemSeconds(), id, journeyStartId, journeyStartId)
            )
        }
    }

    /**
     * Latest by id, not by stop time.
     */
    fun getLastTripWithStopTime(): Map<String, Any>? = CursorHelper(db.rawQuery(
        "SELECT * FROM $TABLE_TRIP WHERE $TRIP_COL_STOP_TIME IS NOT NULL ORDER BY $TRIP_COL_ID DESC LIMIT 1", null
    )).onlyTypedMap

    /**
     * The latest other trip that started before [seconds]; a missing stop time reads as 0.
     */
    fun getPreviousTrip(seconds: Int): Map<String, Any>? = CursorHelper(db.rawQuery(
        "SELECT *, IFNULL($TRIP_COL_STOP_TIME, 0) AS $TRIP_COL_STOP_TIME FROM $TABLE_TRIP " +
            "WHERE $TRIP_COL_ID != ? AND $TRIP_COL_START_TIME < ? ORDER BY $TRIP_COL_ID DESC LIMIT 1",
        arrayOf(currentId.toString(), seconds.toString())
    )).onlyTypedMap

    /**
     * The earlier open legs of the journey [tripId] belongs to, first leg first.
     */
    fun getTeleportLegs(tripId: Long): List<Map<String, Any>> = CursorHelper(db.rawQuery(
        "SELECT l.* FROM $TABLE_TRIP l JOIN $TABLE_TRIP c ON c.$TRIP_COL_ID = ? " +
            "AND (l.$TRIP_COL_ID = c.$TRIP_COL_START_TRIP_ID OR l.$TRIP_COL_START_TRIP_ID = c.$TRIP_COL_START_TRIP_ID) " +
            "WHERE l.$TRIP_COL_CLOSE_TIME IS NULL AND l.$TRIP_COL_ID < c.$TRIP_COL_ID ORDER BY l.$TRIP_COL_ID",
        arrayOf(tripId.toString())
    )).listOfTypedMaps

    /**
     * Throws when no trip has this id.
     */
    fun getTripLeg(tripId: Long): Map<String, Any> = CursorHelper(db.rawQuery(
        "SELECT * FROM $TABLE_TRIP WHERE $TRIP_COL_ID = ?", arrayOf(tripId.toString())
    )).onlyTypedMap!!

    fun getTripForPoints(tripId: Long): Map<String, Any> = getTripLeg(tripId)

    fun getTripDay(tripId: Long): Int = CursorHelper(db.rawQuery(
        "SELECT $TRIP_COL_DAY FROM $TABLE_TRIP WHERE $TRIP_COL_ID = ?", arrayOf(tripId.toString())
    )).getOnlyIntValue()

    /**
     * Days (yyyymmdd) from [start] to [stop] with a trip that is shown and closed.
     */
    fun getDaysWithSurveyableTrips(start: Int, stop: Int): Array<Int> = CursorHelper(db.rawQuery(
        "SELECT DISTINCT $TRIP_COL_DAY FROM $TABLE_TRIP WHERE $SURVEYABLE AND $TRIP_COL_DAY BETWEEN ? AND ?",
        arrayOf(start.toString(), stop.toString())
    )).singleColumnIntArray

    /**
     * Rows of [day, count] of surveyable trips with no survey yet.
     */
    fun countSurveyableUnsurveyedTripsPerDay(start: Int, stop: Int): Array<Array<Any?>> = CursorHelper(db.rawQuery(
        "SELECT $TRIP_COL_DAY, COUNT(*) FROM $TABLE_TRIP WHERE $SURVEYABLE AND $TRIP_COL_HAS_SURVEY = 0 " +
            "AND $TRIP_COL_DAY BETWEEN ? AND ? GROUP BY $TRIP_COL_DAY",
        arrayOf(start.toString(), stop.toString())
    )).matrix

    /**
     * Location time is in milliseconds; the stored stop time is in whole seconds.
     */
    private fun stopValues(stopLoc: Location, furthestFromGeofenceMeters: Int, furthestAfterPickupMeters: Int,
                           pickupMeters: Int, roughSpeedAfterPickup: Int) = ContentValues().apply {
        put(TRIP_COL_STOP_TIME, stopLoc.time / 1000)
        put(DB.TRIP_COL_STOP_LAT, Gis.toInt(stopLoc.latitude))
        put(DB.TRIP_COL_STOP_LON, Gis.toInt(stopLoc.longitude))
        put(DB.TRIP_COL_FURTHEST_FROM_GEOFENCE_METERS, furthestFromGeofenceMeters)
        put(DB.TRIP_COL_FURTHEST_POST_PICKUP_METERS, furthestAfterPickupMeters)
        put(DB.TRIP_COL_PICKUP_METERS, pickupMeters)
        put(DB.TRIP_COL_POST_PICKUP_SPEED, roughSpeedAfterPickup)
    }

    /**
     * Only the in-progress trip clears currentId, so ending an older trip by id leaves the
     * recording untouched.
     */
    private fun finish(tripId: Long, values: ContentValues) {
        update(tripId, values)
        if (tripId == currentId) currentId = -1
    }

    private fun update(tripId: Long, values: ContentValues) {
        db.update(TABLE_TRIP, values, "$TRIP_COL_ID = ?", arrayOf(tripId.toString()))
    }

    /**
     * In long-distance mode an interrupted trip stays open, to be continued or closed later.
     */
    private fun leftOpen(appDied: Boolean, locationTimeout: Boolean) =
        (appDied || locationTimeout) && context.getSharedPreferences("rsg.ms.17", Context.MODE_PRIVATE).getBoolean("rsg.ms.24", false)

    /**
     * The factory hands the constructor the application context, so the context kept here is never
     * an activity.
     */
    companion object : SingletonHolder<TripDatabase, Context>({ TripDatabase(it.applicationContext) }) {
        // Open legs and legs hidden when their journey closed are left out of both day queries.
        private const val SURVEYABLE = "$TRIP_COL_SHOW_IN_UI = 1 AND $TRIP_COL_CLOSE_TIME IS NOT NULL"
    }
}
