/*
 * Converts the rows of one Android Cursor into lists, maps, arrays, JSON or single values. Most
 * public accessors run inside use, so they read forward from the cursor's position and then close
 * it, which makes one helper instance good for one such extraction; getCount and lastId leave it
 * open. Each whole-result accessor stores the column names in cols before calling the per-row
 * readers map, typedMap or array, which index by them. Typed reads go through getDbTypedValue,
 * which asks the cursor's window for each cell's SQLite storage type.
 */
package com.garvaro.mobilesurvey

import android.database.Cursor
import android.database.CursorWindow
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CursorHelper(private val c: Cursor) {

    /**
     * Column names cached by the accessor that started the read; null until then, so map, typedMap
     * and array throw if called first.
     */
    private var cols: Array<String>? = null
    /**
     * Window of the underlying SQLiteCursor, fetched on the first typed read and reused for every
     * later cell.
     */
    private var cw: CursorWindow? = null

    fun getCount(): Int {
        return c.count
    }

    val listOfMaps: List<Map<String, String>>
        get() =
            c.use {

                cols = c.columnNames

                val a = ArrayList<Map<String, String>>()
                while (c.moveToNext()) {
                    a.add(map)
                }

                return a
            }

    /**
     * Current row as column name to string; SQL NULL columns get no key, so a row of all NULLs
     * yields an empty map.
     */
    private val map: Map<String, String>
        get() {
            val map = HashMap<String, String>()
            for (i in cols!!.indices) {
                if (!c.isNull(i)) map[cols!![i]] = c.getString(i)
            }
            return map
        }

    val listOfTypedMaps: List<Map<String, Any>>
        get() =
            c.use {

                cols = c.columnNames

                val a = ArrayList<Map<String, Any>>()
                while (c.moveToNext()) {
                    a.add(typedMap)
                }

                return a
            }

    val onlyTypedMap: Map<String, Any>?
        get() =
            c.use {

                cols = c.columnNames

                return if (!c.moveToFirst()) {
                    null
                } else typedMap

            }


    private val typedMap: Map<String, Any>
        get() {
            val map = HashMap<String, Any>()
            for (i in cols!!.indices) {
                // The !! cannot fire here: getDbTypedValue returns null only for FIELD_TYPE_NULL,
                // which isNull has already excluded.
                if (!c.isNull(i)) map[cols!![i]] = getDbTypedValue(i)!!
            }
            return map
        }

    val onlyColumn: Array<String?>
        get() =
            c.use {

                cols = c.columnNames

                // Sized from the row count up front; a NULL in column 0 leaves that slot null.
                val a = arrayOfNulls<String>(getCount())
                var i = 0
                while (c.moveToNext()) {
                    a[i] = c.getString(0)
                    i++
                }

                return a
            }

    fun getJsonArrayOfArrays(
        excludeColNames: Array<String> = arrayOf()
    ): JSONArray {

        //get the set of column names to include and set up a positional map of db column for faster processing of values
        val colsToInclude = ArrayList<Int>()
        // Example: columns id, name, note with excludeColNames of note gives indices 0 and 1, so
        // each output row is [id, name].
        for ((i, col) in c.columnNames.withIndex()) {
            if (col !in excludeColNames) {
                colsToInclude.add(i)
            }
        }


        return c.use {
            val arr = JSONArray()
            // The count check guards moveToFirst, since the do-while body would otherwise read a
            // row that does not exist on an empty result.
            if (getCount() > 0) {
                c.moveToFirst()
                do {
                    arr.put(getJsonArray(colsToInclude))
                } while (c.moveToNext())
            }
            return arr
        }


    }

    //db-typed values of the current row for the given column indices, nulls as JSONObject.NULL
    private fun getJsonArray(includeColIndices: List<Int>): JSONArray {

        val arr = JSONArray()

        for (n in includeColIndices) {
            arr.put(getDbTypedValue(n, JSONObject.NULL))
        }

        return arr
    }

    @get:Throws(JSONException::class)
    val jsonArrayOfObjects: JSONArray
        get() =
            c.use {

                cols = c.columnNames

                val arr = JSONArray()
                while (c.moveToNext()) {
                    arr.put(json)
                }
                return arr
            }

    /*
    sets db-typed values in col-name mapped objects
     */
    @get:Throws(JSONException::class)
    private val json: JSONObject
        get() {
            // Unlike map, NULL columns are kept as JSONObject.NULL, so every object carries every
            // column as a key.
            cols = c.columnNames

            val obj = JSONObject()
            for (i in cols!!.indices) {
                val t = getDbTypedValue(i) ?: JSONObject.NULL
                obj.put(cols!![i], t)
            }
            return obj
        }

    val matrix: Array<Array<Any?>>
        get() =
            c.use {

                cols = c.columnNames

                // Rows are preallocated from getCount, then each is replaced by array for the row
                // just reached.
                val a = Array(getCount()) { arrayOfNulls<Any>(cols!!.size) }
                var i = 0
                while (c.moveToNext()) {
                    a[i] = array
                    i++
                }
                return a
            }

    private val array: Array<Any?>

        get() {
            return Array(cols!!.size) {
                getDbTypedValue(it)
            }
        }

    @get:Throws(UnexpectedDataState::class)
    val onlyArray: Array<Any?>
        get() =
            c.use {
                cols = c.columnNames

                // Exactly one row is required; zero or several rows throw UnexpectedDataState
                // carrying the count.
                if (c.count != 1) throw UnexpectedDataState("Bad c ${c.count}")
                c.moveToFirst()
                return array
            }

    val singleColumnArray: Array<Any?>
        get() =
            c.use {
                val a: Array<Any?> = arrayOfNulls(getCount())
                var i = 0
                while (c.moveToNext()) {
                    a[i] = getDbTypedValue(0)
                    i++
                }
                return a

            }

    val singleColumnIntArray: Array<Int>
        get() =
            c.use {

                val a = ArrayList<Int>()
                while (c.moveToNext()) {
                    a.add(c.getInt(0))
                }

                return a.toTypedArray()
            }


    fun getOnlyIntValue(): Int =
        c.use {
            if (c.count != 1) {
                throw RuntimeException("Bad c ${c.count}")
            }
            c.moveToFirst()
            return c.getInt(0)
        }


    /*
    neat trick to get whether there is some (input is usually "select 1")
     */
    private fun hasAny(): Boolean =
        c.use {

            // Only the row count matters; the selected value is never read.
            return c.count > 0
        }

    /*
    gets the typed value for the given column of the already-queried row
     */
    private fun getDbTypedValue(col: Int, nullValue: Any? = null): Any? {
        if (cw == null) {
            // Only a SQLiteCursor exposes its window here; any other Cursor type throws
            // ClassCastException on the first typed read.
            cw = (c as SQLiteCursor).window
        }
        val p = c.position
        val t = cw!!.getType(p, col)
        // Integers come back as Long and floats as Float, so callers must cast to those boxed
        // types, not Int or Double.
        return when (t) {
            Cursor.FIELD_TYPE_NULL -> nullValue
            Cursor.FIELD_TYPE_INTEGER -> c.getLong(col)
            Cursor.FIELD_TYPE_FLOAT -> c.getFloat(col)
            Cursor.FIELD_TYPE_STRING -> c.getString(col)
            Cursor.FIELD_TYPE_BLOB -> c.getBlob(col)
            else -> throw RuntimeException("Bad t %d for %d, %d".format(t, p, col))
        }
    }


    /**
     * Leaves the cursor open and on its last row, relies on an id column being selected, and
     * returns -1 for an empty result.
     */
    val lastId: Long
        get() =
            if (c.count > 0) {
                c.moveToLast()
                c.getLong(c.getColumnIndex("id"))

            } else {
                -1
            }

    inner class UnexpectedDataState(message: String) :
        Exception(message)

    companion object {

        private val EXISTS_COL = arrayOf("1")
        val LIMIT_ONE = "1"

        /**
         * Selects only the constant column 1 with LIMIT 1, so at most one row is fetched however
         * many rows match where and whereParams.
         */
        fun hasAny(
            db: SQLiteDatabase,
            table: String,
            where: String?,
            whereParams: Array<String>?
        ): Boolean {
            return CursorHelper(
                db.query(table, EXISTS_COL, where, whereParams, null, null, LIMIT_ONE)
            ).hasAny()
        }
    }


}
