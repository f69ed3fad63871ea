/*
 * Counts trip starts that got no second point, keeping one row per place in the shared database. A
 * place is its latitude and longitude rounded to whole microdegrees, so only starts that round to
 * identical values share a row. incrementBadStarts first tries to bump an existing row and inserts
 * a new one only when that update touched nothing.
 */
package com.garvaro.mobilesurvey

import android.content.ContentValues
import android.content.Context
import com.garvaro.mobilesurvey.DB.Companion.SS_COL_COUNT
import com.garvaro.mobilesurvey.DB.Companion.SS_COL_LAT
import com.garvaro.mobilesurvey.DB.Companion.SS_COL_LON
import com.garvaro.mobilesurvey.DB.Companion.TABLE_SPURIOUS_STARTS

/**
 * Counts, per place, the trip starts that never got a second point.
 */
class SpuriousStartDatabase private constructor(context: Context) {

    private val db = DB.getDatabase(context)

    fun incrementBadStarts(latitude: Double, longitude: Double) {
        // Rounded to whole microdegrees before matching, so 52.0000004 and 52.0000001 both become
        // 52000000.
        val place = arrayOf<Any>(Gis.toInt(latitude), Gis.toInt(longitude))
        db.execSQL("UPDATE $TABLE_SPURIOUS_STARTS SET $SS_COL_COUNT = $SS_COL_COUNT + 1 WHERE $SS_COL_LAT = ? AND $SS_COL_LON = ?", place)
        // changes() reports the rows touched by the preceding UPDATE on this connection; 0 means
        // the place is new.
        if (CursorHelper(db.rawQuery("SELECT changes()", null)).getOnlyIntValue() == 0) {
            // The insert sets no count, so the new row's first value comes from the table
            // definition.
            db.insert(TABLE_SPURIOUS_STARTS, null, ContentValues().apply {
                put(SS_COL_LAT, place[0] as Int)
                put(SS_COL_LON, place[1] as Int)
            })
        }
    }

    companion object : SingletonHolder<SpuriousStartDatabase, Context>({ SpuriousStartDatabase(it.applicationContext) })
}
