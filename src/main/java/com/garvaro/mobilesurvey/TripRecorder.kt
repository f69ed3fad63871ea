/*
 * Records trips from location fixes: startTrip buffers a first fix, and the next good fix passed
 * to saveLocation opens a trip row in the trip database and a per-trip location database; later
 * fixes are appended there. endActiveTrip, the abort methods or the recovery paths then close the
 * trip or delete it. Closing goes through TripCloseInfo, which in long-distance mode measures the
 * end against the start or against a round-trip split point, and may reject the trip along with
 * its earlier legs. One shared instance comes from a reference-counted companion; in long-distance
 * mode it keeps a self-rescheduling wake-up alarm that closes interrupted trips. The methods that
 * change start, tripStartNeeded and locDb are marked @Synchronized.
 */
package com.garvaro.mobilesurvey

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.BatteryManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own BroadcastReceiver. init registers it for the expiry alarm action and for a local
 * broadcast, but onReceive acts only on the expiry action.
 */
class TripRecorder
/**
 * The constructor is private, so instances come only from getInstance, which passes the
 * application context.
 */
private constructor(private val context: Context) : BroadcastReceiver() {
    // These values are read once from preferences at construction, so later changes to the stored
    // settings reach only an instance created afterwards.
    private val authCode: String?
    private val activationCode: String?
    private val serverUrl: String?
    private val tripDb: TripDatabase
    // Counts start spots where a trip was begun but never got a location database (see
    // endActiveTrip).
    private val spuriousStarts: SpuriousStartDatabase
    private val modeRecorder: ModeRecorder
    // Fixed at construction. In long-distance mode the expiry alarm runs; otherwise the mode
    // recorder is started and stopped with each trip.
    private val inLongDistanceMode: Boolean

    // The same string is used for the alarm intent and for the receiver filter, so the alarm's
    // broadcast comes back to onReceive.
    private val ldExpiryAction = "com.garvaro.TRE"
    // Used both as the alarm period and as the minimum time past stopTime before expireLdTrip
    // closes an interrupted trip.
    private val ldExpirySeconds: Int
    private val ldExpiryIntent: PendingIntent
    private val alarmManager: RMoveAlarmManagerCompat

    // Holds the first fix from startTrip until the next good fix arrives. reallyStartTrip clears
    // it.
    private var start: LocationInfo? = null
    private var tripStartNeeded: Boolean = false
    // Compared with equals so that a repeated fix is not stored twice.
    private var lastSavedLocation: Location? = null
    // Null whenever no trip is open. reallyStartTrip sets it; endTrip and the abort paths clear
    // it.
    private var locDb: LocationDatabase? = null
    // Set by closeUnstoppedTrips and never reset anywhere in this class.
    private var interrupted: Boolean = false

    class LocationInfo(
            internal var location: Location,
            internal var state: BreadCrumbs.State,
            internal var badLocation: Boolean) {
        /**
         * Stamped when the wrapper is made, not from the fix's own time.
         */
        internal var created: Long = Time.getSystemMillis()
    }

    init {
        tripDb = TripDatabase.getInstance(context)
        alarmManager = RMoveAlarmManagerCompat(context)
        val settings = context.getSharedPreferences("rsg.ms.17", Context.MODE_PRIVATE)
        authCode = settings.getString("rsg.ms.18", null)
        activationCode = settings.getString("rsg.ms.16", null)
        serverUrl = settings.getString("rsg.ms.30", null)
        inLongDistanceMode = settings.getBoolean("rsg.ms.24", false)
        // The PendingIntent is built once so that scheduleLdExpiry and cleanup use the same
        // object.
        val intent = Intent(ldExpiryAction)
        val intentFilter = IntentFilter(ldExpiryAction)
        ldExpiryIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // Defaults to 9 * 3600 = 32400 seconds when the setting is missing.
        ldExpirySeconds = settings.getInt("rsg.ms.23", 9 * 3600)
        // Not exported, so only broadcasts from this app, including the app's own alarm
        // PendingIntent, reach it.
        ContextCompat.registerReceiver(context, this, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // A value of -1 means the setting is missing; it is passed on to setStudyTimeRange
        // unchanged.
        val startTime = settings.getLong("rsg.ms.34", -1)
        val stopTime = settings.getLong("rsg.ms.35", -1)
        // The auth code is a credential, so only whether it is set gets logged
        val loggedAuthCode = if (authCode != null) "***" else null
        Logger.log(context, String.format("TripRecorder ctor w/ '%s', '%s', '%s', '%d', '%d'", loggedAuthCode, activationCode, serverUrl, startTime, stopTime), true)
        val broadcastMgr = LocalBroadcastManager.getInstance(context)
        // Also registered with LocalBroadcastManager; cleanup unregisters from both.
        broadcastMgr.registerReceiver(this, IntentFilter("rsg.ms.3"))
        tripDb.setStudyTimeRange(startTime, stopTime)
        // Schedules the first alarm here; each later run reschedules itself in expireLdTrip's
        // finally block.
        if (inLongDistanceMode) {
            scheduleLdExpiry()
        }
        // The !! makes construction throw NullPointerException when no activation code is stored.
        modeRecorder = ModeRecorder(context, inLongDistanceMode, activationCode!!)
        spuriousStarts = SpuriousStartDatabase.getInstance(context)
    }

    // Closes the last stopped trip only if it was interrupted and its stopTime plus
    // ldExpirySeconds is already in the past. Example: stopTime 1000 with expiry 32400 gets closed
    // only once now exceeds 33400.
    private fun expireLdTrip() {
        try {
            Logger.log(context, "TripRecorder LDE running", true)
            val prevTrip = tripDb.getLastTripWithStopTime() ?: return
            Logger.log(context, "TripRecorder LDE exists", true)
            // The flags are stored as Long values. Unless one of them is 1, the trip ended
            // normally and there is nothing to close.
            if (prevTrip["appDied"] as Long != 1L && prevTrip["locationTimeout"] as Long != 1L) {
                return
            }
            Logger.log(context, "TripRecorder LDE interrupted", true)
            val now = Time.getSystemSeconds()
            Logger.log(context, "TripRecorder LDE " + (prevTrip["stopTime"] as Long + ldExpirySeconds) + " < " + now, true)
            if (prevTrip["stopTime"] as Long + ldExpirySeconds < now) {
                Logger.log(context, "TripRecorder LDE closing", true)
                closeInterruptedLdTrip(prevTrip)
            }
        } finally {
            // Runs on early returns and exceptions too, so the check keeps recurring for as long
            // as the alarm is not cancelled.
            scheduleLdExpiry()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (ldExpiryAction == action) {
            expireLdTrip()
        }
    }

    private fun scheduleLdExpiry() {
        // Wall-clock milliseconds. RTC_WAKEUP with the allow-while-idle call lets the alarm fire
        // while the device is idle.
        val millis = Time.getSystemMillis() + ldExpirySeconds * 1000
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, ldExpiryIntent)
    }

    @Synchronized
    fun saveLocation(location: Location, state: BreadCrumbs.State, badLocation: Boolean = false) {
        // The public overload never marks a fix as required. Only endActiveTrip stores its final
        // fix with required = true.
        saveLocation(location, state, badLocation, false)
    }

    @Synchronized
    private fun saveLocation(location: Location?, state: BreadCrumbs.State, badLocation: Boolean = false, required: Boolean = false) {
        if ((location == null) || location == lastSavedLocation) {
            return
        }
        try {
            val locationInfo = LocationInfo(location, state, badLocation)
            tripDb.beginTransaction()
            if (tripStartNeeded) {
                if (badLocation) {
                    Logger.log(context, "TripRecorder ignore bad loc before start", true)
                } else {
                    reallyStartTrip(locationInfo)
                }
            } else {
                locDb?.run {
                    if (isOpen) {
                        addLocation(locationInfo, required)
                        lastSavedLocation = location
                    } else {
                        Logger.log(context, "TripRecorder can't save loc", true)
                    }
                } ?: Logger.log(context, "TripRecorder can't save loc", true)
            }
            tripDb.commitTransaction()
        } finally {
            tripDb.endTransaction()
        }
    }

    @Synchronized
    fun startTrip(first: Location, state: BreadCrumbs.State) {
        logBatteryStatus()
        start = LocationInfo(first, state, false)
        tripStartNeeded = true
    }

    @Synchronized
    private fun reallyStartTrip(second: LocationInfo) {
        // The first point is stamped one second before the second one
        val firstStartTime = (second.location.time / 1000).toInt() - 1
        // Example: a second fix at 5,000,400 ms gives 5000 s, so firstStartTime is 4999 and the
        // first fix gets 4,999,000 ms.
        val fakeTime = firstStartTime * 1000L
        start!!.location.time = fakeTime
        // This compactor, anchored at the rewritten first fix, is used both by the new trip row
        // and by its location database.
        val compactor = Compactor(start!!.location, firstStartTime)

        val tripId = tripDb.startTrip(compactor, authCode!!)
        // The file name comes from the trip id and the activation code. It is stored in the trip
        // row so that getLocationDb can reopen the file later.
        val locDbName = LocationDatabase.getFilename(tripId, activationCode!!)
        locDb = LocationDatabase.getInstance(context, compactor, locDbName)
        tripDb.updateLocDbName(locDbName)
        Logger.log(context, "TripRecorder starting $tripId", true)
        // The first point is stored as required; the second is not.
        locDb!!.addLocation(start!!, true)
        locDb!!.addLocation(second, false)
        lastSavedLocation = second.location
        start = null
        tripStartNeeded = false
        // The fixes of a new trip can close an earlier interrupted long-distance trip when they
        // lie near its stop point.
        closeInterruptedLdTripIfDwelled(second.location)
        if (!inLongDistanceMode) {
            modeRecorder.start()
        }
        Logger.log(context, "TripRecorder started $tripId", true)
    }

    @Synchronized
    fun closeUnstoppedTrips() {
        for (trip in tripDb.getUnfinishedTrips()) {
            val locDb = getLocationDb(context, trip)
            val tripId = trip["id"] as Long

            // Must run before the count so that bounced points are not counted as usable.
            locDb.markWackyBouncesAsBad()
            if (locDb.countNonBadLocations() < 2) {
                locDb.close()
                // The database is closed before its files are deleted. This abortTrip closes the
                // member locDb only when it has the same name.
                abortTrip(tripId, locDb.dbName, null)
                continue
            }

            val lastLoc = locDb.getLastLocation()

            GeofenceStore.getInstance(context).setGeofence(lastLoc)
            tripDb.closeUnstoppedTrip(tripId, lastLoc!!,
                                      locDb.furthestFromGeofenceMeters,
                                      locDb.furthestAfterPickupMeters,
                                      locDb.pickupMeters,
                                      locDb.getRoughSpeedAfterPickup((lastLoc.time / 1000).toInt()))
            locDb.endTrip()
            interrupted = true
        }
    }

    fun wasInterrupted(): Boolean {
        return interrupted
    }

    @Synchronized
    fun endActiveTrip(location: Location?, dwellCenter: Location?, locationTimeout: Boolean, state: BreadCrumbs.State): Boolean {
        var legLocation = location
        var dwellLocation = dwellCenter

        if (inLongDistanceMode) {
            if (dwellLocation != null && locDb != null) {
                dwellLocation = locDb!!.getStopLocation((dwellLocation.time / 1000).toInt())
            }
        } else {
            modeRecorder.stop()
        }

        // Copied into a val so that the later null check and its use see a single value.
        val realDwellLocation = dwellLocation

        if (legLocation != null) {
            // While a start is still pending, this call can itself open the trip, which is why
            // locDb is checked only after it.
            saveLocation(legLocation, state, false, true)
        }

        // No location database means the trip never got past its first fix. In normal mode that
        // start spot is counted as a spurious start.
        if (locDb == null) {
            Logger.log(context, "TripRecorder abortTrip locDb null, $tripStartNeeded, $start", legLocation, true)
            if (!inLongDistanceMode && start != null) {
                spuriousStarts.incrementBadStarts(start!!.location.latitude, start!!.location.longitude)
            }

            abortTrip(null)

            return false
        }

        locDb!!.markWackyBouncesAsBad()
        if (locDb!!.countNonBadLocations() < 2) {
            abortTrip(null)
            return false
        }

        val compactor = locDb!!.compactor

        // The end point is the dwell location if there is one. Otherwise it is the last stored
        // fix, unless the location timed out, in which case the caller's location, possibly null,
        // is kept.
        if (realDwellLocation != null) {
            legLocation = realDwellLocation
        } else if (!locationTimeout) {
            legLocation = locDb!!.getLastLocation()
        }

        // The compactor's seconds serve as the trip start for the study-range check.
        val tripCloseInfo = TripCloseInfo(legLocation, compactor.seconds, tripDb.getCurrentId())
        if (tripCloseInfo.aborted) {
            Logger.log(context, "TripRecorder abortTrip from info", legLocation!!, true)
            abortTrip(tripCloseInfo.prevLegs)
            return false
        }

        // Captured before endTrip runs and reused for the broadcast.
        val prevTripId = tripDb.getCurrentId()
        val didEndTrip = endTrip(null, tripCloseInfo, prevTripId, false, locationTimeout, realDwellLocation)

        if (didEndTrip) {
            broadcastTripAccepted(tripCloseInfo.notifiable, prevTripId)
        }

        return didEndTrip
    }

    // Long-distance mode only. The previous trip must be interrupted, have a nonzero stopTime, be
    // at least the stored seconds old and lie within the stored meters of laterLoc. Example:
    // stopTime 1000 and a fix at 1,300,000 ms gives 300 s, so a 600 s minimum returns early.
    fun closeInterruptedLdTripIfDwelled(laterLoc: Location) {
        if (!inLongDistanceMode) {
            return
        }
        val prevTrip = tripDb.getPreviousTrip((laterLoc.time / 1000).toInt()) ?: return
        Logger.log(context, "TripRecorder closeInterruptedLdTripIfDwelled exists", true)
        val appDied = prevTrip["appDied"] as Long
        val locationTimeout = prevTrip["locationTimeout"] as Long
        Logger.log(context, "TripRecorder closeInterruptedLdTripIfDwelled i'd $appDied, $locationTimeout", true)
        if (appDied != 1L && locationTimeout != 1L) {
            return
        }
        Logger.log(context, "TripRecorder closeInterruptedLdTripIfDwelled interrupted", true)
        val stopTime = prevTrip["stopTime"] as Long
        Logger.log(context, "TripRecorder closeInterruptedLdTripIfDwelled stop $stopTime", true)
        if (stopTime == 0L) {
            return
        }
        val settings = context.getSharedPreferences("rsg.ms.17", Context.MODE_PRIVATE)
        // When the setting is missing, the default of 0 lets the time test pass whenever laterLoc
        // is not before stopTime.
        val requiredSeconds = settings.getInt("rsg.ms.21", 0)
        val actualSeconds = laterLoc.time / 1000 - stopTime
        Logger.log(context, "TripRecorder closeInterruptedLdTripIfDwelled s: $actualSeconds, $requiredSeconds", true)
        if (actualSeconds < requiredSeconds) {
            return
        }
        // Stored as integer coordinates, the form Gis.getDistance takes here alongside a Location.
        val lat = (prevTrip["stopLat"] as Long).toInt()
        val lon = (prevTrip["stopLon"] as Long).toInt()
        // When the setting is missing, the default of 0 passes only when the distance is 0 or
        // less.
        val requiredMeters = settings.getInt("rsg.ms.20", 0)
        val actualMeters = Gis.getDistance(lat, lon, laterLoc)
        Logger.log(context, "TripRecorder closeInterruptedLdTripIfDwelled m: $actualMeters, $requiredMeters", true)
        if (actualMeters > requiredMeters) {
            return
        }
        closeInterruptedLdTrip(prevTrip)
    }

    // Reopens the trip's own database and judges the trip from its last point. A rejected trip is
    // deleted together with its teleport legs (getAllLegs includes the trip itself). Otherwise
    // endTrip gets this database explicitly, so the member locDb is left untouched.
    private fun closeInterruptedLdTrip(trip: Map<String, Any>?) {
        val locDb = getLocationDb(context, trip)
        val lastLoc = locDb.getLastLocation()
        val tripId = trip!!["id"] as Long

        val tripCloseInfo = TripCloseInfo(lastLoc, locDb.compactor.seconds, tripId)
        if (tripCloseInfo.aborted) {
            // Closed before abortLegs deletes its files.
            locDb.close()
            abortLegs(getAllLegs(tripCloseInfo.prevLegs, tripId))
        } else if (endTrip(locDb, tripCloseInfo, tripId, false, false, null)) {
            broadcastTripAccepted(tripCloseInfo.notifiable, tripId)
        }
    }

    private fun logLongDistanceTripRejection(allLegs: List<Map<String, Any>>, meters: Int, lastLoc: Location) {
        // The start comes from the first leg and the stop from the last fix. allLegs is never
        // empty here, because getAllLegs always adds the current leg.
        try {
            val json = JSONObject()
            json.put("message", "*** TRIP REJECTED ***")
            json.put("distance", meters)
            val firstLeg = allLegs[0]
            json.put("startTime", firstLeg["startTime"])
            json.put("startLat", firstLeg["startLat"])
            json.put("startLon", firstLeg["startLon"])
            json.put("stopTime", lastLoc.time / 1000)
            json.put("stopLat", lastLoc.latitude)
            json.put("stopLon", lastLoc.longitude)
            json.put("numLegs", allLegs.size)
            Logger.log(context, json.toString(), true)
        } catch (e: JSONException) {
            Logger.log(context, "Trip aborted, could not log: " + e.message, true)
        }

    }

    private fun isTripDay(tripId: Long): Boolean {
        // True when the trip's day lies inclusively within start..stop of any phase whose issuance
        // is ON. Example: a phase 3..5 accepts day 5. The default "[]" yields no phases, so the
        // result is false.
        val tripDay =
            tripDb.getTripDay(tripId)
        val settings = context.getSharedPreferences("rsg.ms.17", Context.MODE_PRIVATE)
        val phases = Phase.getPhases(
            settings.getString("rsg.ms.47", "[]")!!
        )
        for (phase in phases) {
            if (Constants.TripIssuance.ON == phase.getTripIssuance()) {
                if ((tripDay >= phase.start) && (tripDay <= phase.stop)) {
                    return true
                }
            }
        }
        return false
    }

    private fun broadcastTripAccepted(notifiable: Boolean, tripId: Long) {
        Log.d(
                "TripEnded",
                "broadcastTripAccepted() starts with notifiable = $notifiable & id = $tripId"
        )
        // No broadcast is sent outside trip days, whatever notifiable says.
        if (!isTripDay(tripId)) {
            return
        }
        Log.d("TripEnded", "broadcastTripAccepted() call TripAcceptedNotifier")
        TripAcceptedNotifier.broadcastTripAccepted(context, notifiable, tripId)
    }

    // For each leg, finds its furthest point from the first leg's start and keeps the leg whose
    // distance exceeds the stored threshold by the most. The split point is that leg's start plus
    // the deltas, and the split time is its startTime plus collectedDelta. The map stays empty
    // when no leg passes the threshold.
    fun getRoundTripSplitInfo(allLegs: List<Map<String, Any>>): Map<String, Any> {
        val leg0 = allLegs[0]
        val bestSplit = HashMap<String, Any>()
        val startLat = (leg0["startLat"] as Long).toInt()
        val startLon = (leg0["startLon"] as Long).toInt()

        for (leg in allLegs) {
            val locDb = getLocationDb(context, leg)
            val furthestInfo = locDb.getFurthestInfo(startLat, startLon, (leg["startLat"] as Long).toInt(), (leg["startLon"] as Long).toInt())
            val dist = furthestInfo["dist"] as Int
            // The threshold reads the same setting that TripCloseInfo uses as its minimum one-way
            // distance.
            val settings = context.getSharedPreferences("rsg.ms.17", Context.MODE_PRIVATE)
            val geofenceMeters = settings.getInt("rsg.ms.27", 0)
            val thresholdMeters = settings.getInt("rsg.ms.37", 0)
            Logger.log(context, String.format("rt c d %d %d %d", dist, geofenceMeters, startLat), true)
            if (dist > thresholdMeters) {
                // Only a strictly larger distance replaces the best so far, so ties keep the
                // earlier leg. Example: with threshold 500 and distances 300, 800, 800, the second
                // leg wins.
                if (bestSplit.isNotEmpty() && dist <= bestSplit["dist"] as Int) {
                    continue
                }
                bestSplit["dist"] = dist
                bestSplit["splitLat"] = leg["startLat"] as Long + furthestInfo["latDelta"] as Long
                bestSplit["splitLon"] = leg["startLon"] as Long + furthestInfo["lonDelta"] as Long
                bestSplit["splitTime"] = leg["startTime"] as Long + furthestInfo["collectedDelta"] as Long
            }
        }
        return bestSplit
    }

    // Returns prevLegs in their given order followed by the current trip's leg, so the result is
    // never empty.
    private fun getAllLegs(prevLegs: List<Map<String, Any>>?, tripId: Long): List<Map<String, Any>> {
        val allLegs = ArrayList<Map<String, Any>>()
        prevLegs?.let {
            allLegs.addAll(it)
        }
        allLegs.add(tripDb.getTripLeg(tripId))
        return allLegs
    }

    // Returns [lat, lon, time, id] as Int, Int, Int and Long. When there are previous legs, a
    // stitched trip is measured from the first leg's start and id; otherwise from the current
    // trip.
    private fun getStartLatLonTimeId(prevLegs: List<Map<String, Any>>, tripId: Long): Array<Number?> {
        val startLat: Int
        val startLon: Int
        val startTime: Int
        var startId = tripId
        if (prevLegs.isNotEmpty()) {
            val leg0 = prevLegs[0]
            startLat = (leg0["startLat"] as Long).toInt()
            startLon = (leg0["startLon"] as Long).toInt()
            startTime = (leg0["startTime"] as Long).toInt()
            startId = leg0["id"] as Long
            Logger.log(context, "TripRecorder getStartLatLonTimeId from " + leg0["id"], true)
        } else {
            val t = tripDb.getTripForPoints(tripId)
            startLat = (t["startLat"] as Long).toInt()
            startLon = (t["startLon"] as Long).toInt()
            startTime = (t["startTime"] as Long).toInt()
            Logger.log(context, "TripRecorder getStartLatLonTimeId from curr ($tripId)", true)
        }
        return arrayOf(startLat, startLon, startTime, startId)
    }

    // The whole verdict is computed in init. Normal mode: notifiable equals withinStudy.
    // Long-distance mode with a null location: nothing is set, so notifiable stays false and the
    // trip is not aborted. Long-distance mode with a location: far enough from the start counts as
    // one-way; otherwise the round-trip split decides, and a missing split rejects the trip.
    private inner class TripCloseInfo(location: Location?, tripStartTime: Int, tripId: Long) {
        internal var prevLegs: List<Map<String, Any>>? = null
        internal var notifiable: Boolean = false
        internal var startLatLonTimeId: Array<Number?>? = null
        internal var roundTripSplitInfo: Map<String, Any>? = null
        /**
         * Filled from getMatchedCount, which adds 1 to the survey count (0 when there is no survey
         * database). A value of 0 can also mean the count was never computed.
         */
        internal var matchedCount0 = 0
        internal var matchedCount1 = 0
        internal var aborted = false

        init {
            val withinStudy = tripDb.withinStudy(tripStartTime)
            if (!inLongDistanceMode) {
                Logger.log(context, "TripRecorder close !ld", true)
                notifiable = withinStudy
            } else {
                if (location == null) {
                    Logger.log(context, "TripRecorder close ld, t", true)
                } else {
                    Logger.log(context, "TripRecorder close ld, !t")
                    val settings = context.getSharedPreferences("rsg.ms.17", Context.MODE_PRIVATE)
                    val maxAccept = settings.getInt("rsg.ms.36", 0)

                    prevLegs = tripDb.getTeleportLegs(tripId)

                    startLatLonTimeId = getStartLatLonTimeId(prevLegs!!, tripId)

                    val prevLegsSize = prevLegs!!.size
                    val startLat = startLatLonTimeId!![0]
                    val startLon = startLatLonTimeId!![1]
                    Logger.log(context, "TripRecorder close ld, !t, have $prevLegsSize PLs, s@$startLat,$startLon, t:$tripId", true)

                    val meters = Gis.getDistance(startLatLonTimeId!![0]!!.toInt(), startLatLonTimeId!![1]!!.toInt(), location)

                    val minMeters = settings.getInt("rsg.ms.37", 0)
                    Logger.log(context, "TripRecorder close ld, !t, $meters sb >= $minMeters", true)
                    if (meters >= minMeters) {
                        matchedCount0 = getMatchedCount(context, startLatLonTimeId!![0]!!.toInt(), location)
                        // Example: maxAccept 3 and 2 earlier matches give matchedCount0 = 3, so
                        // the trip is not notifiable. With the default maxAccept of 0, no trip
                        // here is ever notifiable.
                        notifiable = withinStudy && matchedCount0 < maxAccept
                        Logger.log(context, "TripRecorder close ld, !t, mc0,1: $matchedCount0, $matchedCount1", true)
                    } else {
                        Logger.log(context, "TripRecorder close ld, !t, checking rt", true)
                        val allLegs = getAllLegs(prevLegs, tripId)
                        roundTripSplitInfo = getRoundTripSplitInfo(allLegs)
                        if (!roundTripSplitInfo!!.isEmpty()) {
                            val splitLat = (roundTripSplitInfo!!["splitLat"] as Long).toInt()
                            val splitLon = (roundTripSplitInfo!!["splitLon"] as Long).toInt()
                            val splitMeters = Gis.getDistance(splitLat, splitLon, location)
                            val closeMeters = Gis.getInstance(context).nearMeters

                            // An end near the split point is scored as one-way. Setting the split
                            // info to null also lets endTrip use the dwell location.
                            if (splitMeters <= closeMeters) {
                                matchedCount0 = getMatchedCount(context, startLatLonTimeId!![0]!!.toInt(), location)
                                notifiable = withinStudy && matchedCount0 < maxAccept
                                Logger.log(context, "TripRecorder close ld !split near end, !t, mc0,1: $matchedCount0, $matchedCount1", true)
                                roundTripSplitInfo = null
                            } else {
                                matchedCount0 = getMatchedCount(context, startLatLonTimeId!![0]!!.toInt(), splitLat, splitLon)
                                matchedCount1 = getMatchedCount(context, splitLat, location)
                                // Start-to-split and split-to-end are each checked against
                                // maxAccept, and both must stay below it.
                                notifiable = withinStudy && matchedCount0 < maxAccept && matchedCount1 < maxAccept
                                Logger.log(context, "TripRecorder close ld, !t, rt: $splitLat, $splitLon, $matchedCount0, $matchedCount1, $withinStudy, $notifiable for $tripId", true)
                            }


                        } else {
                            logLongDistanceTripRejection(allLegs, meters, location)
                            // Callers that see aborted delete the trip and its legs.
                            aborted = true
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    fun abortTrip() {
        if (tripStartNeeded || tripDb.getCurrentId() == -1L) {
            Logger.log(context, "TripRecorder AT " + tripStartNeeded + ", " + tripDb.getCurrentId(), true)
        } else {
            abortTrip(null)
        }
    }

    @Synchronized
    private fun abortTrip(prevLegs: List<Map<String, Any>>?) {
        logBatteryStatus()
        tripDb.cancelTrip()

        locDb?.run {
            close()
            val dbName = dbName
            Logger.log(context, "TripRecorder dDb from aT(pL) $dbName", true)
            deleteDatabase(dbName)
        }
        locDb = null
        abortLegs(prevLegs)
    }

    @Synchronized
    private fun abortLegs(legs: List<Map<String, Any>>?) {
        legs?.let {
            for (leg in it) {
                tripDb.deleteTrip(leg["id"] as Long)
                val prevLocDbName = leg["locDbName"] as String
                Logger.log(context, "TripRecorder dDb from aL(l) $prevLocDbName", true)
                deleteDatabase(prevLocDbName)
            }
        }
    }

    @Synchronized
    private fun abortTrip(tripId: Long, locDbName: String, prevLegs: List<Map<String, Any>>?) {
        tripDb.deleteTrip(tripId)

        locDb?.run {
            if (this.dbName == locDbName) {
                close()
                locDb = null
            }
        }

        Logger.log(context, "TripRecorder dDb from aT(tI, lDN, pL) $locDbName", true)
        deleteDatabase(locDbName)
        abortLegs(prevLegs)
    }

    private fun deleteDatabase(locDbName: String) {
        deleteDatabase(context, locDbName)
    }

    @Synchronized
    private fun endTrip(
        _locDb: LocationDatabase?,
        info: TripCloseInfo,
        tripId: Long?,
        appDied: Boolean,
        locationTimeout: Boolean,
        dwellLocation: Location?): Boolean {

        logBatteryStatus()
        val localLocDb = _locDb ?: locDb
        localLocDb!!.markWackyBouncesAsBad()
        if (localLocDb.countNonBadLocations() < 2) {
            _locDb?.close()
            // Callers pass a non-null id, so the !! holds on every shown path.
            abortTrip(tripId!!, localLocDb.dbName, null)
            if (_locDb == null) {
                locDb = null
            }
            return false
        }

        // The dwell location is used as the stop only when no round-trip split is kept.
        val stopLoc = localLocDb.getStopLocation(if (info.roundTripSplitInfo == null) dwellLocation else null)
        val prevEnd = (stopLoc!!.time / 1000).toInt()

        tripDb.endTrip(info.startLatLonTimeId, stopLoc, dwellLocation, appDied,
                       locationTimeout, tripId, info.roundTripSplitInfo, info.matchedCount0,
                       info.matchedCount1, localLocDb.furthestFromGeofenceMeters,
                       localLocDb.furthestAfterPickupMeters, localLocDb.pickupMeters,
                       localLocDb.getRoughSpeedAfterPickup(prevEnd))

        localLocDb.endTrip()
        if (_locDb == null) {
            locDb = null
        }
        SenderManager.sendAll(context)
        return true
    }

    fun isLikelyTraveling(): Boolean {
        // Returns false when the current id is -1, meaning no trip is open. Otherwise it asks the
        // mode database named from that id and the activation code.
        return if (tripDb.getCurrentId() == -1L) {
            false
        } else {
            val dbName = ModeDatabase.getModeDBName(tripDb.getCurrentId(), activationCode!!)
            Logger.log(context, "TripRecorder iLT w/ $dbName", true)
            ModeDatabase.isLikelyTraveling(context.applicationContext, dbName)
        }
    }

    @Synchronized
    fun cleanup() {
        Logger.log(context, "TripRecorder cU", true)

        if (inLongDistanceMode) {
            alarmManager.cancelAlarm(ldExpiryIntent)
        } else {
            modeRecorder.stop()
        }
        try {
            context.unregisterReceiver(this)
        } catch (unimportant: IllegalArgumentException) {
        }

        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
        } catch (unimportant: IllegalArgumentException) {
        }

    }

    private fun logBatteryStatus() {
        // Passing a null receiver for the sticky ACTION_BATTERY_CHANGED only returns the last
        // battery intent without registering anything. Example: level 45 and scale 100 log as "45
        // / 100", while missing extras log -1.
        val intent = ContextCompat.registerReceiver(context, null, IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_EXPORTED)
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        Logger.log(context, String.format("TripRecorder Battery %d / %d", level, scale), true)
    }

    companion object {

        private var singleton: TripRecorder? = null
        private var singletonRefCount = 0

        @Synchronized
        fun getInstance(context: Context): TripRecorder {
            if (singleton == null) {
                Logger.log(context, "TripRecorder creating", true)
                singleton = TripRecorder(context.applicationContext)
            }
            singletonRefCount += 1
            Logger.log(context, "TripRecorder gI " + singletonRefCount, true)
            return singleton!!
        }

        @Synchronized
        fun releaseInstance() {
            val instance = singleton
            if (singleton != null) {
                Logger.log(singleton!!.context, "TripRecorder rI " + singletonRefCount, true)
                singletonRefCount -= 1
                if (singletonRefCount <= 0) {
                    if (instance != null) {
                        instance.cleanup()
                        singleton = null
                    }
                }
            }
        }

        /**
         * Rebuilds the compactor from the trip row's start time, latitude and longitude, then
         * opens the named file. A missing key makes the cast throw.
         */
        fun getLocationDb(context: Context?, trip: Map<String, Any>?): LocationDatabase {
            val startTime = (trip!!["startTime"] as Long).toInt()
            val startLat = (trip["startLat"] as Long).toInt()
            val startLon = (trip["startLon"] as Long).toInt()
            val compactor = Compactor(startTime, startLat, startLon)
            return LocationDatabase.getInstance(context!!, compactor, trip["locDbName"] as String)
        }

        private fun getMatchedCount(context: Context, startLat: Int, endLocation: Location): Int {
            // Converts the end Location to integer coordinates with Gis.toInt before counting.
            return getMatchedCount(context, startLat, Gis.toInt(endLocation.latitude), Gis.toInt(endLocation.longitude))
        }

        private fun getMatchedCount(context: Context, startLat: Int, startOfEndLat: Int, startOfEndLon: Int): Int {
            // Returns 0 without a survey database. Otherwise it returns the match count plus 1,
            // and -1 is passed when the meters setting is missing.
            val surveyDb = SurveyDatabaseManager.getInstance(context) ?: return 0
            val settings = context.getSharedPreferences("rsg.ms.17", Context.MODE_PRIVATE)
            val geofenceMeters = settings.getInt("rsg.ms.27", -1)
            return surveyDb.getMatchedCount(startLat, startOfEndLat, startOfEndLon, geofenceMeters) + 1
        }

        fun deleteDatabase(context: Context?, dbName: String) {
            // The journal file is deleted first when present, then the database file. The results
            // of both deletes are ignored.
            val dbPath = context!!.getDatabasePath(dbName)
            val journal = LocationDatabase.getJournal(dbPath)
            if (journal.exists()) {
                Logger.log(context, "TripRecorder Deleting " + journal.name)
                journal.delete()
            }
            Logger.log(context, "TripRecorder Deleting $dbName")
            dbPath.delete()
        }
    }

}
