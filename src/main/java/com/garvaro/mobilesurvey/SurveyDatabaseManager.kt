/*
 * Creates the trip, daily and proxy survey tables in the shared database and answers queries on
 * them. A single queue table holds entries for all three survey types, each entry a numeric type
 * code paired with a survey id. The queued-survey properties join a survey table with the queue
 * entries of its type, and the dequeue methods remove only the queue entry. The remaining methods
 * count completed or incomplete surveys by day and count closed trips that end near a given point.
 */
package com.garvaro.mobilesurvey

import android.content.Context
import com.garvaro.mobilesurvey.DB.Companion.DS_COL_COMPLETE
import com.garvaro.mobilesurvey.DB.Companion.DS_COL_DAY
import com.garvaro.mobilesurvey.DB.Companion.DS_COL_HIDE_FROM_UI
import com.garvaro.mobilesurvey.DB.Companion.PS_COL_COMPLETE
import com.garvaro.mobilesurvey.DB.Companion.PS_COL_DAY
import com.garvaro.mobilesurvey.DB.Companion.PS_COL_HIDE_FROM_UI
import com.garvaro.mobilesurvey.DB.Companion.SQ_COL_SUBJECT_ID
import com.garvaro.mobilesurvey.DB.Companion.SQ_COL_TYPE
import com.garvaro.mobilesurvey.DB.Companion.TABLE_SURVEY_QUEUE
import com.garvaro.mobilesurvey.DB.Companion.TABLE_TRIP
import com.garvaro.mobilesurvey.DB.Companion.TS_COL_COMPLETE
import com.garvaro.mobilesurvey.DB.Companion.TS_COL_DAY
import com.garvaro.mobilesurvey.DB.Companion.TS_COL_HIDE_FROM_UI
import com.garvaro.mobilesurvey.DB.Companion.TS_COL_PERSON_ID
import com.garvaro.mobilesurvey.DB.Companion.TS_COL_START_TIME
import com.garvaro.mobilesurvey.DB.Companion.TS_COL_STOP_TIME
import kotlin.math.cos

/**
 * The trip, daily and proxy surveys, and the queue of those waiting to be uploaded
 * ([TABLE_SURVEY_QUEUE]: type, subjectId).
 */
class SurveyDatabaseManager private constructor(context: Context) {

    /**
     * Uses the same shared database connection as the other DB-backed stores.
     */
    private val db = DB.getDatabase(context)

    /**
     * The CREATE statements use IF NOT EXISTS, so running them on every instance creation leaves
     * existing tables untouched.
     */
    init {
        db.execSQL(CREATE_TRIP_SURVEY)
        db.execSQL(CREATE_DAILY_SURVEY)
        db.execSQL(CREATE_PROXY_SURVEY)
    }

    /**
     * Returns trip survey rows that have a queue entry of TYPE_TRIP, with every value as a string.
     */
    val tripSurveys: List<Map<String, String>>
        get() = queued(TABLE_TRIP_SURVEY, TYPE_TRIP)

    val dailySurveys: List<Map<String, String>>
        get() = queued(TABLE_DAILY_SURVEY, TYPE_DAILY)

    val proxySurveys: List<Map<String, String>>
        get() = queued(TABLE_PROXY_SURVEY, TYPE_PROXY)

    /**
     * Deletes only the queue entry; the survey row itself stays.
     */
    fun dequeueTripSurvey(id: Long) = dequeue(TYPE_TRIP, id)

    fun dequeueDailySurvey(id: Long) = dequeue(TYPE_DAILY, id)

    fun dequeueProxySurvey(id: Long) = dequeue(TYPE_PROXY, id)

    fun countCompleteProxies(day: Int): Int = CursorHelper(db.rawQuery(
        "SELECT COUNT(*) FROM $TABLE_PROXY_SURVEY WHERE $PS_COL_COMPLETE = 1 AND $PS_COL_DAY = ?", arrayOf(day.toString())
    )).getOnlyIntValue()

    /**
     * BETWEEN includes both ends, and DISTINCT returns each day once.
     */
    fun getDaysWithCompleteDailies(start: Int, stop: Int): Array<Int> = CursorHelper(db.rawQuery(
        "SELECT DISTINCT $DS_COL_DAY FROM $TABLE_DAILY_SURVEY WHERE $DS_COL_COMPLETE = 1 AND $DS_COL_DAY BETWEEN ? AND ?",
        arrayOf(start.toString(), stop.toString())
    )).singleColumnIntArray

    /**
     * Rows of [day, count] of the shown trip surveys not yet complete.
     */
    fun countIncompleteTripSurveysPerDay(start: Int, stop: Int): Array<Array<Any?>> = CursorHelper(db.rawQuery(
        "SELECT $TS_COL_DAY, COUNT(*) FROM $TABLE_TRIP_SURVEY WHERE $TS_COL_COMPLETE = 0 AND $TS_COL_HIDE_FROM_UI = 0 " +
            "AND $TS_COL_DAY BETWEEN ? AND ? GROUP BY $TS_COL_DAY",
        arrayOf(start.toString(), stop.toString())
    )).matrix

    /**
     * Counts the closed trips that started on [startLat] and ended within [meters] of the given
     * end, as Gis integers.
     */
    fun getMatchedCount(startLat: Int, endLat: Int, endLon: Int, meters: Int): Int {
        // Converts meters to microdegrees of latitude at 111,320 m per degree: 100 m gives about
        // 898.3.
        val latTolerance = meters * MICRODEGREES_PER_METER
        // A degree of longitude shrinks with the cosine of latitude, so at 60° the 898.3 latitude
        // tolerance becomes about 1796.6.
        val lonTolerance = latTolerance / cos(Math.toRadians(Gis.toDegrees(endLat)))
        // Bind arguments are passed as strings in placeholder order (start lat, lat tolerance, end
        // lat, lat tolerance, end lon, lon tolerance); the CAST turns each tolerance back into a
        // real number.
        return CursorHelper(db.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_TRIP WHERE ${DB.TRIP_COL_CLOSE_TIME} IS NOT NULL AND ABS(${DB.TRIP_COL_START_LAT} - ?) <= $REAL " +
                "AND ABS(${DB.TRIP_COL_STOP_LAT} - ?) <= $REAL AND ABS(${DB.TRIP_COL_STOP_LON} - ?) <= $REAL",
            arrayOf(startLat, latTolerance, endLat, latTolerance, endLon, lonTolerance).map { it.toString() }.toTypedArray()
        )).getOnlyIntValue()
    }

    /**
     * The join keeps only survey rows whose id has a queue entry of the given type.
     */
    private fun queued(table: String, type: Int): List<Map<String, String>> = CursorHelper(db.rawQuery(
        "SELECT s.* FROM $table s JOIN $TABLE_SURVEY_QUEUE q ON q.$SQ_COL_SUBJECT_ID = s.id AND q.$SQ_COL_TYPE = ?",
        arrayOf(type.toString())
    )).listOfMaps

    private fun dequeue(type: Int, id: Long) {
        db.delete(TABLE_SURVEY_QUEUE, "$SQ_COL_TYPE = ? AND $SQ_COL_SUBJECT_ID = ?", arrayOf(type.toString(), id.toString()))
    }

    companion object : SingletonHolder<SurveyDatabaseManager, Context>({ SurveyDatabaseManager(it.applicationContext) }) {
        const val TABLE_TRIP_SURVEY = "ts"
        const val TABLE_DAILY_SURVEY = "ds"
        const val TABLE_PROXY_SURVEY = "ps"
        // These codes are stored in the queue's type column, so changing them detaches existing
        // entries from their surveys.
        const val TYPE_TRIP = 1
        const val TYPE_DAILY = 2
        const val TYPE_PROXY = 3

        // An SQL fragment that binds one placeholder as a real number.
        private const val REAL = "CAST(? AS REAL)"
        // The length of one degree of latitude is taken as 111,320 m.
        private const val MICRODEGREES_PER_METER = 1_000_000.0 / 111_320

        // Columns shared by all three survey tables.
        private const val COMMON_COLUMNS = "id INTEGER PRIMARY KEY AUTOINCREMENT, deleteFlag INTEGER DEFAULT 0, " +
            "takerPersonId INTEGER, $TS_COL_PERSON_ID INTEGER, queued INTEGER DEFAULT 0"
        private const val CREATE_TRIP_SURVEY = "CREATE TABLE IF NOT EXISTS $TABLE_TRIP_SURVEY ($COMMON_COLUMNS, " +
            "tripId INTEGER, clonedId INTEGER, $TS_COL_DAY INTEGER, $TS_COL_START_TIME INTEGER, $TS_COL_STOP_TIME INTEGER, " +
            "$TS_COL_HIDE_FROM_UI INTEGER DEFAULT 0, $TS_COL_COMPLETE INTEGER DEFAULT 0, verified INTEGER DEFAULT 0)"
        private const val CREATE_DAILY_SURVEY = "CREATE TABLE IF NOT EXISTS $TABLE_DAILY_SURVEY ($COMMON_COLUMNS, " +
            "$DS_COL_DAY INTEGER, $DS_COL_HIDE_FROM_UI INTEGER DEFAULT 0, $DS_COL_COMPLETE INTEGER DEFAULT 0)"
        private const val CREATE_PROXY_SURVEY = "CREATE TABLE IF NOT EXISTS $TABLE_PROXY_SURVEY ($COMMON_COLUMNS, " +
            "$PS_COL_DAY INTEGER, $PS_COL_HIDE_FROM_UI INTEGER DEFAULT 0, $PS_COL_COMPLETE INTEGER DEFAULT 0)"

    }
}
