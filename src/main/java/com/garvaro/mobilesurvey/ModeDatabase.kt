/*
 * Keeps a trip's motion samples, each a time in milliseconds and a motion value, in their own
 * SQLite file. The recorder appends samples through addSample. isLikelyTraveling opens the file
 * only if it exists, averages up to the newest 50 samples against a 0.5 threshold, and closes the
 * file whether or not the query succeeds.
 */
package com.garvaro.mobilesurvey

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * A trip's motion samples: the acceleration magnitude, less gravity, with its time.
 */
class ModeDatabase(context: Context, dbName: String) {

    private val db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(dbName).apply { parentFile?.mkdirs() }, null)

    init {
        // Neither column is a key, so repeated times are all kept.
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_SAMPLES ($COL_MILLIS INTEGER, $COL_MOTION REAL)")
    }

    fun addSample(millis: Long, motion: Float) {
        db.insert(TABLE_SAMPLES, null, ContentValues().apply {
            put(COL_MILLIS, millis)
            put(COL_MOTION, motion)
        })
    }

    fun close() {
        db.close()
    }

    companion object {
        private const val TABLE_SAMPLES = "m"
        private const val COL_MILLIS = "millis"
        private const val COL_MOTION = "motion"
        private const val LATEST_SAMPLES = 50

        /**
         * Mean motion (m/s²) of the latest samples at or above which the phone is taken to travel.
         */
        private const val TRAVELING_MOTION = 0.5

        fun getModeDBName(tripId: Long, activationCode: String) = "mode_${activationCode}_$tripId.db"

        fun isLikelyTraveling(context: Context, dbName: String): Boolean {
            // Checking that the file exists first keeps a query from creating an empty database.
            if (!context.getDatabasePath(dbName).exists()) return false
            val modeDb = ModeDatabase(context, dbName)
            try {
                val latest = CursorHelper(modeDb.db.rawQuery(
                    "SELECT $COL_MOTION FROM $TABLE_SAMPLES ORDER BY $COL_MILLIS DESC LIMIT ?", arrayOf(LATEST_SAMPLES.toString())
                )).singleColumnArray
                // Fifty samples summing to 30 average 0.6 and count as traveling; an empty table
                // returns false.
                return latest.isNotEmpty() && latest.sumOf { (it as Float).toDouble() } / latest.size >= TRAVELING_MOTION
            } finally {
                modeDb.close()
            }
        }
    }
}
