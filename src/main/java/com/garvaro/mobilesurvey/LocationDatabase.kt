/*
 * Stores one trip's GPS points in their own SQLite file. Each row keeps lat, lon and seconds as
 * deltas from the trip's Compactor origin, along with accuracy, speed, provider, state and two
 * flags. Every read uses only rows not marked bad, in insertion order, and rebuilds absolute
 * coordinates by adding the origin back. markWackyBouncesAsBad flags jumping fixes so that later
 * reads skip them: the last location, pickup, distances and rough speed. The connection opens in
 * the constructor and stays open until close or endTrip.
 */
package com.garvaro.mobilesurvey

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import java.io.File
import kotlin.math.abs

/**
 * One SQLite file per trip holding its points, each stored relative to the trip's start through
 * [compactor].
 */
class LocationDatabase private constructor(context: Context, val compactor: Compactor, val dbName: String) {

    /**
     * Creates the parent folder first so that opening the file does not fail on a missing
     * directory.
     */
    private val db: SQLiteDatabase =
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(dbName).apply { parentFile?.mkdirs() }, null)

    init {
        // IF NOT EXISTS lets an existing trip file be reopened with its rows intact.
        db.execSQL(CREATE_POINTS)
    }

    val isOpen: Boolean
        get() = db.isOpen

    fun close() {
        db.close()
    }

    fun endTrip() {
        close()
    }

    /**
     * Coordinates are stored as offsets from the origin: a latitude of 52.000010° against an
     * origin of 52000000 stores 10.
     */
    fun addLocation(info: TripRecorder.LocationInfo, required: Boolean) {
        val location = info.location
        db.insert(TABLE_POINTS, null, ContentValues().apply {
            put(COL_LAT, compactor.latDelta(location))
            put(COL_LON, compactor.lonDelta(location))
            put(COL_SECONDS, compactor.secondsDelta(location))
            put(COL_ACCURACY, location.accuracy)
            put(COL_SPEED, location.speed)
            put(COL_PROVIDER, location.provider)
            put(COL_STATE, info.state.name)
            put(COL_BAD, if (info.badLocation) 1 else 0)
            put(COL_REQUIRED, if (required) 1 else 0)
            put(COL_CREATED, info.created)
        })
    }

    /**
     * Counts the rows that are not marked bad.
     */
    fun countNonBadLocations(): Int =
        CursorHelper(db.rawQuery("SELECT COUNT(*) FROM $TABLE_POINTS WHERE $COL_BAD = 0", null)).getOnlyIntValue()

    /**
     * Marks a point bad when reaching it from each good neighbour, and leaving it to each, would
     * take a speed nothing on a trip reaches: the fix bounced. Two such points alone are both
     * marked, as neither can be trusted.
     */
    fun markWackyBouncesAsBad() {
        // The list is read once before any update, so a point marked during this pass still counts
        // as a neighbour for the next point.
        val points = goodPoints()
        for ((i, point) in points.withIndex()) {
            // The first and last points each have one neighbour, so a single fast hop is enough to
            // mark them; a lone point has none and is never marked.
            val neighbours = listOfNotNull(points.getOrNull(i - 1), points.getOrNull(i + 1))
            // Speeds are whole meters per whole second: 700 m covered in 2 s gives 350, which is
            // above 340 and marks the point.
            if (neighbours.isNotEmpty() && neighbours.all { speed(it, point) > BOUNCE_SPEED }) {
                db.execSQL("UPDATE $TABLE_POINTS SET $COL_BAD = 1 WHERE $COL_ID = ?", arrayOf(point[COL_ID]))
            }
        }
    }

    /**
     * Rebuilds the newest good point as a Location, or returns null when there are no good rows.
     */
    fun getLastLocation(): Location? = goodPoints().lastOrNull()?.let { toLocation(it) }

    /**
     * The last good point collected at or before [seconds].
     */
    fun getStopLocation(seconds: Int): Location? =
        goodPoints().lastOrNull { compactor.seconds + it.int(COL_SECONDS) <= seconds }?.let { toLocation(it) }

    /**
     * The dwell center when there is one, else the last good point.
     */
    fun getStopLocation(dwellLocation: Location?): Location? = dwellLocation ?: getLastLocation()

    /**
     * The first good point after the start, where the trip was picked up.
     */
    private val pickup: Map<String, Any>?
        get() = goodPoints().getOrNull(1)

    /**
     * Distance from the origin to the second good point; 0 when there are fewer than two good
     * points.
     */
    val pickupMeters: Int
        get() = pickup?.let { fromStart(it) } ?: 0

    /**
     * The largest distance from the origin over all good points; 0 when there are none.
     */
    val furthestFromGeofenceMeters: Int
        get() = goodPoints().maxOfOrNull { fromStart(it) } ?: 0

    /**
     * Drops the first good point, then measures every remaining one from the pickup, which
     * measures 0 to itself; with nothing left, the lambda never runs and the result is 0.
     */
    val furthestAfterPickupMeters: Int
        get() = goodPoints().drop(1).let { after -> after.maxOfOrNull { distance(after[0], it) } ?: 0 }

    fun getRoughSpeedAfterPickup(endSeconds: Int): Int {
        // Returns 0 when there is no pickup point; pickupSeconds is an absolute time in seconds.
        val pickupSeconds = compactor.seconds + (pickup ?: return 0).int(COL_SECONDS)
        // Integer meters per second: 1500 m over 600 s gives 2, and an end at or before the pickup
        // gives 0.
        return if (endSeconds > pickupSeconds) furthestAfterPickupMeters / (endSeconds - pickupSeconds) else 0
    }

    /**
     * The point of this leg furthest from the journey's start, as deltas from the leg's start.
     */
    fun getFurthestInfo(startLat: Int, startLon: Int, legStartLat: Int, legStartLon: Int): Map<String, Any> {
        // Defaults to zero so that a leg with no good points, or with none farther than 0 m,
        // returns zeros; the deltas are Longs, as the cursor yields them.
        val info = hashMapOf<String, Any>("dist" to 0, "latDelta" to 0L, "lonDelta" to 0L, "collectedDelta" to 0L)
        for (point in goodPoints()) {
            // Point deltas are added to the caller's leg start rather than to this file's origin,
            // then measured from the journey start.
            val dist = Gis.getDistance(startLat, startLon, legStartLat + point.int(COL_LAT), legStartLon + point.int(COL_LON))
            // The comparison is strict, so of two equally distant points the earlier one is kept.
            if (dist > info["dist"] as Int) {
                info["dist"] = dist
                info["latDelta"] = point[COL_LAT] as Long
                info["lonDelta"] = point[COL_LON] as Long
                info["collectedDelta"] = point[COL_SECONDS] as Long
            }
        }
        return info
    }

    /**
     * ORDER BY id returns the good points in insertion order, which is what pickup and the
     * neighbour checks rely on.
     */
    private fun goodPoints(): List<Map<String, Any>> = CursorHelper(
        db.rawQuery("SELECT * FROM $TABLE_POINTS WHERE $COL_BAD = 0 ORDER BY $COL_ID", null)
    ).listOfTypedMaps

    /**
     * Accuracy is set only when the column holds a value; the provider may be null.
     */
    private fun toLocation(point: Map<String, Any>): Location =
        compactor.toLocation(point.int(COL_LAT), point.int(COL_LON), point.int(COL_SECONDS), point[COL_PROVIDER] as String?)
            .apply { (point[COL_ACCURACY] as Float?)?.let { accuracy = it } }

    private fun absLat(point: Map<String, Any>) = compactor.lat + point.int(COL_LAT)

    private fun absLon(point: Map<String, Any>) = compactor.lon + point.int(COL_LON)

    private fun fromStart(point: Map<String, Any>) = Gis.getDistance(compactor.lat, compactor.lon, absLat(point), absLon(point))

    private fun distance(a: Map<String, Any>, b: Map<String, Any>) =
        Gis.getDistance(absLat(a), absLon(a), absLat(b), absLon(b))

    private fun speed(a: Map<String, Any>, b: Map<String, Any>): Int {
        val seconds = abs(b.int(COL_SECONDS) - a.int(COL_SECONDS))
        // maxOf(seconds, 1) avoids dividing by zero for two fixes stamped in the same second.
        return distance(a, b) / maxOf(seconds, 1)
    }

    /**
     * Integer columns arrive as Long in these maps and are narrowed to Int here.
     */
    private fun Map<String, Any>.int(col: String) = (this[col] as Long).toInt()

    companion object {
        private const val TABLE_POINTS = "l"
        private const val COL_ID = "id"
        private const val COL_LAT = "lat"
        private const val COL_LON = "lon"
        private const val COL_SECONDS = "seconds"
        private const val COL_ACCURACY = "accuracy"
        private const val COL_SPEED = "speed"
        private const val COL_PROVIDER = "provider"
        private const val COL_STATE = "state"
        private const val COL_BAD = "bad"
        private const val COL_REQUIRED = "required"
        private const val COL_CREATED = "created"

        /**
         * Meters per second, the speed of sound: faster than any travel a trip records.
         */
        private const val BOUNCE_SPEED = 340

        // The AUTOINCREMENT id gives the insertion order that reads use; bad and required default
        // to 0.
        private const val CREATE_POINTS = "CREATE TABLE IF NOT EXISTS $TABLE_POINTS (" +
            "$COL_ID INTEGER PRIMARY KEY AUTOINCREMENT, $COL_LAT INTEGER, $COL_LON INTEGER, " +
            "$COL_SECONDS INTEGER, $COL_ACCURACY REAL, $COL_SPEED REAL, $COL_PROVIDER TEXT, $COL_STATE TEXT, " +
            "$COL_BAD INTEGER DEFAULT 0, $COL_REQUIRED INTEGER DEFAULT 0, $COL_CREATED INTEGER)"

        fun getInstance(context: Context, compactor: Compactor, dbName: String) =
            LocationDatabase(context, compactor, dbName)

        // Trip 7 with activation code abc gives loc_abc_7.db.
        fun getFilename(tripId: Long, activationCode: String) = "loc_${activationCode}_$tripId.db"

        // Names the rollback journal file that SQLite keeps next to a database, its path with
        // -journal appended.
        fun getJournal(file: File) = File(file.path + "-journal")
    }
}
