/*
 * Defines the app's SQLite schema and hands out one shared writable database. getDatabase builds
 * the helper once under a lock, using the application context, and the constructor opens the
 * writable database at once, which is when SQLiteOpenHelper runs onCreate for a new file or
 * onUpgrade when the stored version is below DB_VERSION. onCreate builds the trip, survey queue
 * and spurious start tables from the statements in the companion plus the queue table from
 * ModeQueue, and the column constants there are the names used when building queries against these
 * tables.
 */
package com.garvaro.mobilesurvey

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DB private constructor(context: Context) : SQLiteOpenHelper(context, "mainJavaDb", null, DB_VERSION) {

    /**
     * Opened once in init and returned to every caller, so this connection lives as long as the
     * singleton.
     */
    private val db: SQLiteDatabase

    init {
        db = writableDatabase
    }

    /**
     * Runs only when the database file is new; existing installs get schema changes through
     * onUpgrade instead, and IF NOT EXISTS in each statement makes a repeated creation a no-op.
     */
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(CREATE_TRIP)
        database.execSQL(CREATE_SURVEY_QUEUE)
        database.execSQL(CREATE_SPURIOUS_STARTS)
        database.execSQL(ModeQueue.CREATE_QUEUE_TABLE)
    }


    /**
     * Steps are cumulative and ordered by version: a database at version 17 gets both ALTERs, one
     * at 18 only the second, one at 19 neither. A new trip column needs a higher DB_VERSION, an
     * entry in CREATE_TRIP for fresh installs and a matching guarded ALTER here, because onCreate
     * never runs again for an existing file.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        if (oldVersion < 18) {
            db.execSQL("ALTER TABLE $TABLE_TRIP ADD COLUMN $TRIP_COL_USER_STOPPED INTEGER DEFAULT 0")
        }
        if (oldVersion < 19) {
            db.execSQL("ALTER TABLE $TABLE_TRIP ADD COLUMN $TRIP_COL_START_TRIP_ID INTEGER DEFAULT NULL")
        }
    }

    companion object {

        const val TABLE_TRIP = "t"
        const val TABLE_SURVEY_QUEUE = "sq"
        const val TABLE_SPURIOUS_STARTS = "ss"

        /**
         * Must equal the highest version handled in onUpgrade, or the newest ALTER is never
         * reached.
         */
        private const val DB_VERSION = 19

        /**
         * AUTOINCREMENT keeps SQLite from reusing the id of a deleted trip; CursorHelper.lastId
         * reads a column with this same name.
         */
        const val TRIP_COL_ID = "id"
        const val TRIP_COL_DB_V = "dbVersion"
        const val TRIP_COL_APP_V = "appVersion"
        const val TRIP_COL_START_TIME = "startTime"
        const val TRIP_COL_STOP_TIME = "stopTime"
        const val TRIP_COL_LOCATION_TIMEOUT = "locationTimeout"
        const val TRIP_COL_START_LAT = "startLat"
        const val TRIP_COL_START_LON = "startLon"
        const val TRIP_COL_DWELL_TIME = "dwellCenterTime"
        const val TRIP_COL_DWELL_LAT = "dwellCenterLat"
        const val TRIP_COL_DWELL_LON = "dwellCenterLon"
        const val TRIP_COL_SPLIT_TIME = "splitTime"
        const val TRIP_COL_SPLIT_LAT = "splitLat"
        const val TRIP_COL_SPLIT_LON = "splitLon"
        const val TRIP_COL_STOP_LAT = "stopLat"
        const val TRIP_COL_STOP_LON = "stopLon"
        const val TRIP_COL_PICKUP_METERS = "pickupMeters"
        const val TRIP_COL_POST_PICKUP_SPEED = "roughSpeedAfterPickup"
        const val TRIP_COL_FURTHEST_POST_PICKUP_METERS = "furthestAfterPickupMeters"
        const val TRIP_COL_FURTHEST_FROM_GEOFENCE_METERS = "furthestFromGeofenceMeters"

        const val TRIP_COL_USER_STOPPED = "userStopped"
        const val TRIP_COL_LOC_DB_NAME = "locDbName"
        const val TRIP_COL_APP_DIED = "appDied"
        const val TRIP_COL_LOCATIONS_SENT = "locationsSent"
        const val TRIP_COL_SURVEY_SENT = "surveySent"
        const val TRIP_COL_HAS_SURVEY = "hasSurvey"
        const val TRIP_COL_SHOW_IN_UI = "showInUi"
        const val TRIP_COL_MATCHED_COUNT_0 = "matchedCount0"
        const val TRIP_COL_MATCHED_COUNT_1 = "matchedCount1"
        const val TRIP_COL_DISPLAY_TIME = "displayTime"
        const val TRIP_COL_DAY = "day"
        const val TRIP_COL_TZ_OFFSET = "timezoneOffset"
        const val TRIP_COL_AUTH_CODE = "authCode"
        const val TRIP_COL_CLOSE_TIME = "closeTime"
        const val TRIP_COL_START_TRIP_ID = "startTripId"


        const val SQ_COL_TYPE = "type"
        const val SQ_COL_SUBJECT_ID = "subjectId"
        const val SS_COL_LAT = "lat" //'ss' = spurious start
        const val SS_COL_LON = "lon"
        const val SS_COL_COUNT = "count"
        const val PS_COL_DAY = "surveyDate"
        const val PS_COL_HIDE_FROM_UI = "hideFromUi"
        const val PS_COL_COMPLETE = "complete"
        const val DS_COL_DAY = "surveyDate"
        const val DS_COL_HIDE_FROM_UI = "hideFromUi"
        const val DS_COL_COMPLETE = "complete"
        const val TS_COL_PERSON_ID = "subjectPersonId"
        const val TS_COL_DAY = "surveyDate"
        const val TS_COL_START_TIME = "startTime"
        const val TS_COL_STOP_TIME = "stopTime"
        const val TS_COL_HIDE_FROM_UI = "hideFromUi"
        const val TS_COL_COMPLETE = "complete"

        /**
         * Lists every trip column in its final form, including the two that onUpgrade adds, so a
         * new install at version 19 has the same columns as an upgraded one. Flag columns default
         * to 0 except showInUi, which defaults to 1.
         */
        private   val CREATE_TRIP = ("CREATE TABLE IF NOT EXISTS " + TABLE_TRIP + " (\n" +
                "                " + TRIP_COL_ID + " INTEGER primary key autoincrement,\n" +
                "                " + TRIP_COL_DB_V + " INTEGER,\n" +
                "                " + TRIP_COL_APP_V + " TEXT,\n" +
                "                " + TRIP_COL_START_TIME + " INTEGER,\n" +
                "                " + TRIP_COL_STOP_TIME + " INTEGER,\n" +
                "                " + TRIP_COL_CLOSE_TIME + " INTEGER,\n" +
                "                " + TRIP_COL_START_LAT + " INTEGER,\n" +
                "                " + TRIP_COL_START_LON + " INTEGER,\n" +
                "                " + TRIP_COL_STOP_LAT + " INTEGER,\n" +
                "                " + TRIP_COL_STOP_LON + " INTEGER,\n" +
                "                " + TRIP_COL_AUTH_CODE + " TEXT,\n" +
                "                " + TRIP_COL_LOC_DB_NAME + " TEXT,\n" +
                "                " + TRIP_COL_LOCATIONS_SENT + " INTEGER DEFAULT 0,\n" +
                "                " + TRIP_COL_SURVEY_SENT + " INTEGER DEFAULT 0,\n" +
                "                " + TRIP_COL_SHOW_IN_UI + " INTEGER DEFAULT 1,\n" +
                "                " + TRIP_COL_HAS_SURVEY + " INTEGER DEFAULT 0,\n" +
                "                " + TRIP_COL_SPLIT_LAT + " INTEGER,\n" +
                "                " + TRIP_COL_SPLIT_LON + " INTEGER,\n" +
                "                " + TRIP_COL_SPLIT_TIME + " INTEGER,\n" +
                "                " + TRIP_COL_MATCHED_COUNT_0 + " INTEGER,\n" +
                "                " + TRIP_COL_MATCHED_COUNT_1 + " INTEGER,\n" +
                "                " + TRIP_COL_APP_DIED + " INTEGER DEFAULT 0,\n" +
                "                " + TRIP_COL_LOCATION_TIMEOUT + " INTEGER DEFAULT 0,\n" +
                "                " + TRIP_COL_PICKUP_METERS + " INTEGER DEFAULT 0,\n" +
                "                " + TRIP_COL_FURTHEST_POST_PICKUP_METERS + " INTEGER,\n" +
                "                " + TRIP_COL_FURTHEST_FROM_GEOFENCE_METERS + " INTEGER,\n" +
                "                " + TRIP_COL_DWELL_TIME + " INTEGER,\n" +
                "                " + TRIP_COL_DWELL_LAT + " INTEGER,\n" +
                "                " + TRIP_COL_DWELL_LON + " INTEGER,\n" +
                "                " + TRIP_COL_DISPLAY_TIME + " INTEGER,\n" +
                "                " + TRIP_COL_DAY + " INTEGER,\n" +
                "                " + TRIP_COL_TZ_OFFSET + " INTEGER,\n" +
                "                " + TRIP_COL_POST_PICKUP_SPEED + " INTEGER,\n" +
                "                " + TRIP_COL_USER_STOPPED + " INTEGER DEFAULT 0,\n" +
                "                " + TRIP_COL_START_TRIP_ID + " INTEGER DEFAULT NULL\n" +
                "            );")
        /**
         * ON CONFLICT IGNORE silently drops an insert whose type and subjectId pair is already
         * present, so queuing the same item twice leaves one row; SQLite treats NULLs as distinct
         * in a UNIQUE constraint, so rows with a null subjectId are not deduplicated.
         */
        private  val CREATE_SURVEY_QUEUE = ("CREATE TABLE IF NOT EXISTS $TABLE_SURVEY_QUEUE (\n" +
                "                $SQ_COL_TYPE INTEGER NOT NULL,\n" +
                "                $SQ_COL_SUBJECT_ID INTEGER,\n" +
                "                UNIQUE ($SQ_COL_TYPE, $SQ_COL_SUBJECT_ID) ON CONFLICT IGNORE\n" +
                "            );")
        /**
         * count starts at 1 when an insert omits it.
         */
        private  val CREATE_SPURIOUS_STARTS = ("CREATE TABLE IF NOT EXISTS $TABLE_SPURIOUS_STARTS (\n" +
                "                $SS_COL_LAT INTEGER,\n" +
                "                $SS_COL_LON INTEGER,\n" +
                "                $SS_COL_COUNT INTEGER DEFAULT 1\n" +
                "            );")

        private var singleton: DB? = null

        @Synchronized
        fun getDatabase(context: Context): SQLiteDatabase {

            if (singleton == null) {
                // The application context outlives any activity or service that calls this, so the
                // singleton holds no shorter-lived context.
                singleton = DB(context.applicationContext)
            }

            // Later calls get this same database whatever context they pass.
            return singleton!!.db
        }


    }

}
