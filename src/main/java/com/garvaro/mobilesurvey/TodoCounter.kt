package com.garvaro.mobilesurvey

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.min

class TodoCounter(private val context: Context) {
    val tripDb: TripDatabase = TripDatabase.getInstance(context)
    val surveyDb: SurveyDatabaseManager? = SurveyDatabaseManager.getInstance(context)

    val prefs: SharedPreferences = context.getSharedPreferences("rsg.ms.17", Context.MODE_PRIVATE)
    /**
     * A value of -1 means the key was never stored.
     */
    val studyStartSeconds: Long = prefs.getLong("rsg.ms.34", -1)
    val studyStopSeconds: Long = prefs.getLong("rsg.ms.35", -1)
    val proxiedCount: Int = prefs.getInt("rsg.ms.51", 0)
    /**
     * An empty JSON array is the default, so a user with no stored phases gets an empty array.
     */
    val phases: Array<Phase> = Phase.getPhases(prefs.getString("rsg.ms.47", "[]")!!)
    val respondentId: Int = prefs.getInt("rsg.ms.48", -1)

    /**
     * This is the total over every day returned by countPerDay, so it is 0 before the first phase
     * starts.
     */
    fun count(): Int {
        return countPerDay().sum()
    }

    fun countPerDay(): IntArray {
        // User has no phases yet
        if (phases.size == 0) return intArrayOf()

        // Calculate course-of-study
        val today = Time.getYyyyMmDd(Time.getSystemSeconds(), Time.getTzOffsetSeconds())
        // Dates are yyyymmdd integers, so a numeric comparison orders them by day.
        if (today < phases[0].start) return intArrayOf()  // The first phase hasn't started yet

        // Add the counts of each daily for each day of study
        val os = ArrayList<Int>()
        // Phases are read in stored order, and os gets each phase's days one after another. The
        // loop stops after the phase that contains today.
        for (phase in phases) {
            val s = phase.start  // phase start
            // A later phase that hasn't started yet has no days to count
            if (today < s) break
            val sOT = min(phase.stop, today) // study over today
            // This is capped at the phase stop, so a finished phase counts all of its days as
            // past.
            val sOY = min(phase.stop, today - 1)                        // study over yesterday
            // Dailies run only up to yesterday, but trips include today. With s = 20240301, today
            // = 20240305 and a later stop, dD = 4 and tD = 5, so t has one more entry than sD.
            val dD = Time.getInclusiveDaysBetween(s, sOY) // dailies duration
            val tD = Time.getInclusiveDaysBetween(s, sOT) // trips duration

            Logger.log(context, "TodoCounter countPerDay s:$s sOT:$sOT sOY:$sOY dD:$dD tD:$tD")

            // Daily summary questions
            val sD = if (sOY < s) IntArray(dD) { 0 } else when (phase.getSummaryIssuance()) {
                // While the phase runs, sD stops at yesterday. Today's trip count is added on its
                // own after the loop below.
                Constants.SummaryIssuance.OFF -> {
                    IntArray(dD) { 0 }
                }
                Constants.SummaryIssuance.TRIPS -> {
                    this.countTripDailiesTodoPerDay(s, sOY)
                }
                Constants.SummaryIssuance.EVERYDAY -> {
                    this.countAlwaysDailiesTodoPerDay(s, sOY)
                }
            }

            // Main trip questions
            val tripsOn:Boolean = phase.getTripIssuance() == Constants.TripIssuance.ON
            val t = this.countTripSurveyTodoPerDay(tripsOn, s, sOT)

            // Reduce summary and trip counts for each day into the outgoing array
            for (i in 0..min(sD.size, t.size)) {
                // The loop runs to min(...) inclusive, so the guard keeps the last index in range.
                // Entry i of sD and of t is the same day, counted from s.
                if (i<t.size && i<sD.size) os.add(sD[i] + t[i])
            }

            // Today only has trip todos
            if (sOY < sOT) { os.add(t[t.size - 1]) }

            // Count proxy todos
            if (phase.getSummaryProxying() == Constants.ProxyIssuance.ONCE
                    && phase.getProxyDay() != null
                    && phase.getProxyDay()!! < sOT
                    && surveyDb != null) {
                val dateToProxyTodos = (
                        this.countSummaryProxiesTodoPerDay(this.proxiedCount, phase.getProxyDay()!!, phase.getProxyDay()!!)[0])
                // Add it to the daily count of the proxy day
                val i = os.size - Time.getInclusiveDaysBetween(phase.getProxyDay()!!, sOT)
                // os ends with the entry for sOT, so the proxy day is found by counting
                // back from the end. For example, with 10 entries and a proxy day 3 inclusive days
                // before that end, i = 10 - 3 = 7.
                os[i] += dateToProxyTodos
                Logger.log(context, "TodoCounter countPerDay sP1:$dateToProxyTodos")
            } else if (phase.getSummaryProxying() == Constants.ProxyIssuance.EVERYDAY
                    && surveyDb != null
                    && s <= sOY) {
                // The range ends at yesterday (sOY) rather than at the phase end
                val dsDueUntilTodayPerDay = this.countSummaryProxiesTodoPerDay(this.proxiedCount, s, sOY)

                Logger.log(context, "TodoCounter countPerDay sPOn before $os")
                // os ends with this phase's tD days, so its first day is at os.size - tD.
                for (i in dsDueUntilTodayPerDay.indices) {
                    os[os.size - tD + i] += dsDueUntilTodayPerDay[i]
                }
                Logger.log(context, "TodoCounter countPerDay sPOn after $os (+'d " + dsDueUntilTodayPerDay.joinToString(" ") + ")")
            }

            Logger.log(context, "TodoCounter countPerDay d:" + sD.joinToString(" ") + ", t:" + t.joinToString(" ") + ", o:" + os.joinToString(" "), true)

            // Break out if this phase is still current - no need to look at future phases
            if (today <= phase.stop) break
        }
        Logger.log(context, "TodoCounter countPerDay:" + os.joinToString(" "))
        return os.toIntArray()
    }

    /**
     * Counts the proxy surveys still to do for each day.
     * @param proxiedCount  The number of proxy surveys due per day.
     * @param iStartDay  The first day of the range.
     * @param iEndDay  The last day of the range (inclusive).
     * @return	One entry per day of the range: proxiedCount minus the number of complete
     * 		proxies for that day, or 0 when there is no survey database.
     */
    private fun countSummaryProxiesTodoPerDay(proxiedCount: Int, iStartDay: Int, iEndDay:Int): IntArray {
        val startDay = YyyyMmDd(iStartDay)
        val endDay = YyyyMmDd(iEndDay)
        val days = startDay .. endDay

        // Nothing floors this at zero. More complete proxies than proxiedCount gives a negative
        // entry.
        return days.map { date ->
            surveyDb?.let { proxiedCount - it.countCompleteProxies(date.toInt()) } ?: 0
        }.toIntArray()
    }

    /**
     * Returns an array of ones or zeros, one entry per day from sS to sO inclusive.
     * A day has a 1 when it has surveyable trips and no complete daily survey.
     * @param sS	The first day of the range.
     * @param sO	The last day of the range (inclusive).
     * @return	The daily summary todo of each day.
     */
    private fun countTripDailiesTodoPerDay(sS: Int, sO: Int): IntArray {
        val daysWithSurveyableTrips = tripDb.getDaysWithSurveyableTrips(sS, sO)
        // With no survey database, the fallback holds only zeros. No yyyymmdd date matches zero,
        // so every day counts as lacking a complete daily.
        val daysWithCompleteDailies = surveyDb?.getDaysWithCompleteDailies(sS, sO) ?: Array(Time.getInclusiveDaysBetween(sS, sO)) { _ -> 0 }

        val startDay = YyyyMmDd(sS)
        val stopDay = YyyyMmDd(sO)
        val days = startDay..stopDay
        return days.map { date ->
            if (daysWithSurveyableTrips.contains(date.toInt()) && !daysWithCompleteDailies.contains(date.toInt())) 1 else 0
        }.toIntArray()

    }

    private fun countAlwaysDailiesTodoPerDay(sS: Int, sO: Int): IntArray {
         val daysWithCompleteDailies = surveyDb?.getDaysWithCompleteDailies(sS, sO) ?: Array(Time.getInclusiveDaysBetween(sS, sO)) { _ -> 0 }
        val startDay = YyyyMmDd(sS)
        val stopDay = YyyyMmDd(sO)
        val days = startDay..stopDay
        return days.map { date ->
            if (!daysWithCompleteDailies.contains(date.toInt())) 1 else 0
        }.toIntArray()
    }

    /**
     * Returns an array of numbers, one entry per day from iStartDay to iEndDay inclusive.
     * Each value is the number of surveyable unsurveyed trips of that day (only when
     * surveyingSegments is set) plus the number of incomplete trip surveys of that day.
     *
     * @param iStartDay The first day of the range.
     * @param iEndDay The last day of the range (inclusive).
     * @return	The trip survey todo count of each day.
     */
    private fun countTripSurveyTodoPerDay(surveyingSegments: Boolean, iStartDay: Int, iEndDay: Int): IntArray {
        val startDay = YyyyMmDd(iStartDay)
        val stopDay = YyyyMmDd(iEndDay)
        // Rows are [day, count] pairs with Long values. When trips are off, only incomplete
        // surveys are counted.
        val unsurveyedTrips = if (surveyingSegments)
                tripDb.countSurveyableUnsurveyedTripsPerDay(iStartDay, iEndDay)
            else
                arrayOf<Array<Any>>()
        val incompleteSurveys = surveyDb?.countIncompleteTripSurveysPerDay(iStartDay, iEndDay)

        // os[i] holds the i-th day from iStartDay, and i moves in step with the day range.
        val os = IntArray(Time.getInclusiveDaysBetween(iStartDay, iEndDay)) {_-> 0}
        var i = 0
        val days = startDay..stopDay
        days.forEach { day ->
            for (row in unsurveyedTrips) {
                // Only the first row matching the day is added.
                if (row[0] == day.toLong()) {
                    os[i] += (row[1] as Long).toInt()
                    break
                }
            }
            // With no survey database, only unsurveyed trips are counted.
            incompleteSurveys?.also {
                for (row in incompleteSurveys) {
                    if (row[0] == day.toLong()) {
                        os[i] += (row[1] as Long).toInt()
                        break
                    }
                }
            }
            i++
        }

        Logger.log(context, "TodoCounter countTripSurveyTodoPerDay $iStartDay-$iEndDay:" + os.joinToString( " "))
        return os
    }
}
