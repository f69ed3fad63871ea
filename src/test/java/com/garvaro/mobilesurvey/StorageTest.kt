/*
 * Robolectric tests for storage. They check that a fresh install builds the schema at version 19,
 * and that a version-17 trip table is upgraded in place. They check how CursorHelper turns rows of
 * an in-memory table into maps, JSON, arrays and single values. They also check how
 * getSecondsUntilTripCollection reads a stored time.
 */
package com.garvaro.mobilesurvey

import android.database.sqlite.SQLiteDatabase
import com.garvaro.mobilesurvey.extensions.getAppPreferences
import com.garvaro.mobilesurvey.extensions.getSecondsUntilTripCollection
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context = freshApp()

    private fun columns(db: SQLiteDatabase, table: String) =
        CursorHelper(db.rawQuery("PRAGMA table_info($table)", null)).listOfMaps.map { it["name"] }

    @Test
    fun freshInstallCreatesEveryTable() {
        val db = DB.getDatabase(context)
        val tables = CursorHelper(db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)).onlyColumn.toList()
        assertTrue(tables.containsAll(listOf(DB.TABLE_TRIP, DB.TABLE_SURVEY_QUEUE, DB.TABLE_SPURIOUS_STARTS, "mq")))
        assertTrue(columns(db, DB.TABLE_TRIP).containsAll(listOf(DB.TRIP_COL_USER_STOPPED, DB.TRIP_COL_START_TRIP_ID)))
        // Version 19 is the schema version the other test upgrades to.
        assertEquals(19, db.version)
    }

    @Test
    fun version17DatabaseIsUpgradedTo19() {
        // Writes an old-schema file at the path that DB.getDatabase opens next, so opening it runs
        // the upgrade.
        val file = context.getDatabasePath("mainJavaDb").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE ${DB.TABLE_TRIP} (id INTEGER PRIMARY KEY AUTOINCREMENT, startTime INTEGER)")
            it.execSQL("INSERT INTO ${DB.TABLE_TRIP} (startTime) VALUES (5)")
            // Setting version 17 is what makes the open treat the file as old.
            it.version = 17
        }
        val db = DB.getDatabase(context)
        assertEquals(19, db.version)
        val trip = CursorHelper(db.rawQuery("SELECT * FROM ${DB.TABLE_TRIP}", null)).onlyTypedMap!!
        // The upgrade fills the user-stopped column of existing rows with 0.
        assertEquals(0L, trip[DB.TRIP_COL_USER_STOPPED])
        // The start-trip-id column exists but holds null for the old row, and typed maps leave
        // null columns out.
        assertFalse(trip.containsKey(DB.TRIP_COL_START_TRIP_ID))
        assertTrue(columns(db, DB.TABLE_TRIP).contains(DB.TRIP_COL_START_TRIP_ID))
    }

    private lateinit var db: SQLiteDatabase

    @Before
    fun rows() {
        // The second row has a NULL name, which each conversion below must handle.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE r (id INTEGER, name TEXT, score REAL)")
        db.execSQL("INSERT INTO r VALUES (1, 'a', 1.5), (2, NULL, 2.5)")
    }

    @After
    fun close() = db.close()

    private fun query(sql: String = "SELECT * FROM r ORDER BY id") = CursorHelper(db.rawQuery(sql, null))

    @Test
    fun cursorHelperConvertsRows() {
        // Plain maps carry every value as a string and drop null columns.
        val maps = query().listOfMaps
        assertEquals(mapOf("id" to "1", "name" to "a", "score" to "1.5"), maps[0])
        assertEquals(setOf("id", "score"), maps[1].keys)

        // Typed maps read INTEGER as Long and REAL as Float.
        val typed = query().listOfTypedMaps
        assertEquals(1L, typed[0]["id"])
        assertEquals(1.5f, typed[0]["score"])

        // JSON keeps nulls as JSONObject.NULL instead of dropping the key.
        val json = query().jsonArrayOfObjects
        assertEquals(JSONObject.NULL, json.getJSONObject(1).get("name"))
        assertEquals(2L, json.getJSONObject(1).get("id"))

        // Listed columns are left out of the arrays, so each row keeps id and score.
        val arrays = query().getJsonArrayOfArrays(arrayOf("name"))
        assertEquals("[[1,1.5],[2,2.5]]", arrays.toString())
        assertEquals(0, query("SELECT * FROM r WHERE id > 5").getJsonArrayOfArrays().length())

        // Matrix rows keep a null in the place of the null column.
        assertArrayEquals(arrayOf<Any?>(2L, null, 2.5f), query().matrix[1])
        assertArrayEquals(arrayOf(1, 2), query("SELECT id FROM r ORDER BY id").singleColumnIntArray)
        assertEquals(2, query("SELECT COUNT(*) FROM r").getOnlyIntValue())
        assertTrue(CursorHelper.hasAny(db, "r", "name IS NULL", null))
        assertFalse(CursorHelper.hasAny(db, "r", "id = ?", arrayOf("9")))
    }

    @Test
    fun onlyArrayNeedsExactlyOneRow() {
        assertArrayEquals(arrayOf<Any?>(1L, "a", 1.5f), query("SELECT * FROM r WHERE id = 1").onlyArray)
        // Zero rows and two rows both throw, not just a missing row.
        assertThrows(CursorHelper.UnexpectedDataState::class.java) { query("SELECT * FROM r WHERE id = 9").onlyArray }
        assertThrows(CursorHelper.UnexpectedDataState::class.java) { query().onlyArray }
    }

    @Test
    fun secondsUntilTripCollection() {
        val prefs = context.getAppPreferences()
        val now = Time.getSystemSeconds().toLong()
        // A time three days ahead gives about two days (172,800 s, within 5 s). One hour ahead
        // gives 0, not a negative value, and an empty store throws.
        context.settings("rsg.ms.34" to now + 3 * 86_400)
        assertEquals(2 * 86_400.0, prefs.getSecondsUntilTripCollection().toDouble(), 5.0)
        context.settings("rsg.ms.34" to now + 3_600)
        assertEquals(0L, prefs.getSecondsUntilTripCollection())
        prefs.edit().clear().commit()
        assertThrows(IllegalStateException::class.java) { prefs.getSecondsUntilTripCollection() }
    }
}
