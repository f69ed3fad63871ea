/*
 * Checks that SenderManager uploads queued trip, daily and proxy surveys to a local StudyServer,
 * removing accepted ones from the queue while a refused one stays. Each test writes settings into
 * the app's preferences, inserts survey rows plus matching queue entries straight into the
 * database, and runs one send pass to completion. It then inspects the forms the server recorded
 * and the queue's remaining size. The server listens for the life of one test and is stopped after
 * it.
 */
package com.garvaro.mobilesurvey

import kotlinx.coroutines.runBlocking
import stubs.StudyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SurveyUploadTest {
    private val context = freshApp()
    /**
     * Port 0 lets the system pick a free port; url() reads back the one actually bound.
     */
    private val server = StudyServer(0)
    private val surveys = SurveyDatabaseManager.getInstance(context)
    private val db = DB.getDatabase(context)

    @After
    fun stop() = server.stop()

    /**
     * Inserts one survey row and queues it, returning the row's id, which the trip test expects
     * back as deviceSurveyId.
     */
    private fun queue(table: String, type: Int, columns: String, values: String): Long {
        db.execSQL("INSERT INTO $table ($columns) VALUES ($values)")
        // Takes MAX(id) as the new row's id, which holds only while ids grow with each insert and
        // nothing else writes in between.
        val id = CursorHelper(db.rawQuery("SELECT MAX(id) FROM $table", null)).getOnlyIntValue().toLong()
        // The queue row is written by position, so the queue table's first column must hold the
        // type and its second the survey id.
        db.execSQL("INSERT INTO ${DB.TABLE_SURVEY_QUEUE} VALUES (?, ?)", arrayOf(type, id))
        return id
    }

    private fun queued() = CursorHelper(db.rawQuery("SELECT COUNT(*) FROM ${DB.TABLE_SURVEY_QUEUE}", null)).getOnlyIntValue()

    /**
     * join() blocks until every upload started by this pass has finished, so the asserts see the
     * server's final state and the updated queue.
     */
    private fun send() = runBlocking { SenderManager.sendAll(context).join() }

    @Test
    fun queuedSurveysReachTheStudyServerAndAreDequeued() {
        // Stores the server's URL and the value ACT; the trip form later carries ACT as
        // activationCode, and StudyServer answers ok only when that field is non-empty.
        context.settings("rsg.ms.30" to server.url(), "rsg.ms.16" to "ACT")
        // With _CB_mode_3 = '1' and _CB_mode_4 = '0', the upload is expected to send mode 3 and
        // neither column name.
        db.execSQL("ALTER TABLE ${SurveyDatabaseManager.TABLE_TRIP_SURVEY} ADD COLUMN _CB_mode_3 TEXT")
        db.execSQL("ALTER TABLE ${SurveyDatabaseManager.TABLE_TRIP_SURVEY} ADD COLUMN _CB_mode_4 TEXT")
        val tripSurvey = queue(SurveyDatabaseManager.TABLE_TRIP_SURVEY, SurveyDatabaseManager.TYPE_TRIP,
            "tripId, deleteFlag, takerPersonId, queued, hideFromUi, verified, _CB_mode_3, _CB_mode_4", "7, 0, 2, 1, 0, 1, '1', '0'")
        queue(SurveyDatabaseManager.TABLE_DAILY_SURVEY, SurveyDatabaseManager.TYPE_DAILY, "surveyDate, complete", "20261201, 1")
        queue(SurveyDatabaseManager.TABLE_PROXY_SURVEY, SurveyDatabaseManager.TYPE_PROXY, "surveyDate, subjectPersonId", "20261201, 3")

        send()

        // Keys each form by its request path; with one survey of each type, each path appears
        // once, which the size check of 3 confirms.
        val byPath = server.received.associateBy { it["path"] }
        val trip = byPath["/upload_trip_survey"]!!
        assertEquals(tripSurvey.toString(), trip["deviceSurveyId"])
        assertEquals("7", trip["deviceTripId"])
        assertEquals("0", trip["delete"])
        assertEquals("2", trip["takerPersonIdx"])
        assertEquals("3", trip["mode"])
        assertEquals("ACT", trip["activationCode"])
        assertEquals("1.0", trip["appVersion"])
        // Local bookkeeping columns and the renamed ones, such as id and tripId, must not reach
        // the form under their database names.
        for (key in listOf("queued", "hideFromUi", "verified", "id", "tripId", "_CB_mode_3")) assertFalse(key, trip.containsKey(key))
        assertEquals("20261201", byPath["/upload_daily_survey"]!!["surveyDate"])
        assertEquals("3", byPath["/upload_proxy_survey"]!!["subjectPersonIdx"])
        assertEquals(3, server.received.size)
        assertEquals(0, queued())
    }

    @Test
    fun aSurveyTheServerRefusesStaysQueued() {
        // An empty activation code makes StudyServer answer missing instead of ok.
        context.settings("rsg.ms.30" to server.url(), "rsg.ms.16" to "")
        queue(SurveyDatabaseManager.TABLE_DAILY_SURVEY, SurveyDatabaseManager.TYPE_DAILY, "surveyDate", "20261201")
        send()
        // The form reached the server once, yet the refusal leaves both the queue entry and the
        // daily survey row in place.
        assertEquals(1, server.received.size)
        assertEquals(1, queued())
        assertTrue(surveys.dailySurveys.isNotEmpty())
    }

    @Test
    fun nothingIsSentOnceTheStudyEnded() {
        // Stores a time one minute in the past under rsg.ms.35; with it set, the send pass makes
        // no request and the proxy survey stays queued.
        context.settings("rsg.ms.30" to server.url(), "rsg.ms.16" to "ACT", "rsg.ms.35" to Time.getSystemSeconds() - 60L)
        queue(SurveyDatabaseManager.TABLE_PROXY_SURVEY, SurveyDatabaseManager.TYPE_PROXY, "surveyDate", "20261201")
        send()
        assertTrue(server.received.isEmpty())
        assertEquals(1, queued())
    }
}
