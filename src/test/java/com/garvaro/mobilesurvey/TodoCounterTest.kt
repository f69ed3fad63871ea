package com.garvaro.mobilesurvey

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodoCounterTest {
    private val context = freshApp()
    private val today = today()
    private val db = DB.getDatabase(context)
    private val surveys = SurveyDatabaseManager.getInstance(context)

    private fun day(offset: Int) = Time.addDays(today, offset)

    /**
     * Builds a one-phase JSON array; proxyDay is appended only when given, so otherwise it is
     * absent.
     */
    private fun phase(start: Int, stop: Int, summary: String, proxying: String = "OFF", proxyDay: Int? = null) =
        context.settings("rsg.ms.47" to """[{"start":$start,"stop":$stop,"summaryIssuance":"$summary","tripIssuance":"ON",""" +
            """"summaryProxying":"$proxying"${proxyDay?.let { ",\"proxyDay\":$it" } ?: ""}}]""")

    /**
     * closeTime 1 marks the trip as closed.
     */
    private fun trip(day: Int) = db.execSQL("INSERT INTO ${DB.TABLE_TRIP} (day, closeTime) VALUES (?, 1)", arrayOf(day))

    private fun survey(table: String, day: Int, complete: Int) =
        db.execSQL("INSERT INTO $table (surveyDate, complete) VALUES (?, ?)", arrayOf(day, complete))

    @Test
    fun countsWhatIsLeftPerStudyDayAcrossAMonthEnd() {
        val start = day(-35)
        // Computes the first day of the month after start: start / 100 gives yyyymm, and adding 1
        // moves to the next month. For month 12, adding 89 rolls yyyy12 over to the next year's
        // 01. Multiplying by 100 and adding 1 sets day 01.
        val monthStart = (start / 100 + if (start / 100 % 100 == 12) 89 else 1) * 100 + 1
        val monthEnd = Time.addDays(monthStart, -1)
        phase(start, day(5), "TRIPS")
        trip(monthEnd)
        trip(monthStart)
        trip(today)
        survey(SurveyDatabaseManager.TABLE_DAILY_SURVEY, monthEnd, 1)
        survey(SurveyDatabaseManager.TABLE_TRIP_SURVEY, start, 0)

        // 36 slots cover start at day -35 through today; the phase's stop five days ahead adds
        // none, so days after today get no slot.
        val expected = IntArray(36)
        expected[0] = 1
        // getInclusiveDaysBetween counts both ends, so subtracting 1 gives the index. monthStart
        // is at most 31 days after start and never lands on today's slot 35; if start is itself a
        // month's last day, monthEnd shares slot 0.
        expected[Time.getInclusiveDaysBetween(start, monthEnd) - 1] += 1
        expected[Time.getInclusiveDaysBetween(start, monthStart) - 1] += 2
        expected[35] += 1
        val counter = TodoCounter(context)
        assertArrayEquals(expected, counter.countPerDay())
        // The total is the sum of the slots: 1 + 1 + 2 + 1 = 5.
        assertEquals(5, counter.count())
    }

    @Test
    fun summaryIssuanceDecidesTheDailies() {
        trip(day(-2))
        survey(SurveyDatabaseManager.TABLE_DAILY_SURVEY, day(-1), 1)
        phase(day(-3), day(-1), "OFF")
        // With dailies OFF, only the trip on day -2 counts. Switching to EVERYDAY adds a daily on
        // days -3 and -2, while day -1 stays 0 because its daily is complete.
        assertArrayEquals(intArrayOf(0, 1, 0), TodoCounter(context).countPerDay())
        phase(day(-3), day(-1), "EVERYDAY")
        assertArrayEquals(intArrayOf(1, 2, 0), TodoCounter(context).countPerDay())
    }

    @Test
    fun proxiesAreCountedOnceOrEveryDay() {
        context.settings("rsg.ms.51" to 2)
        survey(SurveyDatabaseManager.TABLE_PROXY_SURVEY, day(-2), 1)
        survey(SurveyDatabaseManager.TABLE_PROXY_SURVEY, day(-2), 0)
        phase(day(-3), day(-1), "OFF", "EVERYDAY")
        // With 2 stored under rsg.ms.51, EVERYDAY expects 2 proxies each day. Day -2 already has
        // one complete, so it shows 2 - 1 = 1; the incomplete row lowers nothing.
        assertArrayEquals(intArrayOf(2, 1, 2), TodoCounter(context).countPerDay())
        phase(day(-3), day(-1), "OFF", "ONCE", day(-2))
        // ONCE counts only proxyDay, again 2 - 1 = 1 there and 0 elsewhere.
        assertArrayEquals(intArrayOf(0, 1, 0), TodoCounter(context).countPerDay())
        assertEquals(1, surveys.countCompleteProxies(day(-2)))
    }

    @Test
    fun laterPhasesCountOnTheirOwnDaysAndNotBeforeTheyStart() {
        context.settings("rsg.ms.51" to 2, "rsg.ms.47" to """[{"start":${day(-6)},"stop":${day(-5)}},""" +
            """{"start":${day(-3)},"stop":${day(-1)},"summaryProxying":"EVERYDAY"},{"start":${day(2)},"stop":${day(5)}}]""")
        // Five slots: the two days of the first phase at 0 and the three days of the second at 2
        // each, from EVERYDAY proxying. The gap day -4 gets no slot, and the phase starting in two
        // days adds none.
        assertArrayEquals(intArrayOf(0, 0, 2, 2, 2), TodoCounter(context).countPerDay())
    }

    @Test
    fun dayRangesCrossMonthAndYearEnds() {
        // Ranges step across a year end and across a leap day.
        assertEquals(listOf(20241230, 20241231, 20250101, 20250102), (YyyyMmDd(20241230)..YyyyMmDd(20250102)).map { it.toInt() })
        assertEquals(listOf(20240228, 20240229, 20240301), (YyyyMmDd(20240228)..YyyyMmDd(20240301)).map { it.toInt() })
    }
}
