/*
 * Exercises trip recording on Robolectric in two ways: the BreadCrumbs service fed simulated GPS
 * fixes, and TripRecorder driven directly to start, extend, end, abort and later close trips.
 * Fixes are built in meters from a fixed origin and in seconds after a base two days back, so
 * expected coordinates and times follow from the inputs. Assertions read the trip table, each
 * trip's own location database named in locDbName, the spurious-start table, posted notifications
 * and files on disk. Several tests first store settings under which long-distance handling is
 * expected.
 */
package com.garvaro.mobilesurvey

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TripRecordingTest {
    private val context = freshApp().apply { settings("rsg.ms.16" to "ACT", "rsg.ms.18" to "AUTH", "rsg.ms.27" to 100) }
    /**
     * Two days before now, in seconds; every fix time is an offset from it.
     */
    private val base = Time.getSystemSeconds() - 2 * 86_400

    /** A fix [north] and [east] meters from the origin, [seconds] after [base]. */
    private fun fix(north: Int, east: Int, seconds: Int) = Location(LocationManager.GPS_PROVIDER).apply {
        // About 111,320 m per degree of latitude, and 75,000 m per degree of longitude near
        // latitude 47.6. For example, fix(300, 0, 60) lies about 0.0027 degrees north of the
        // origin.
        latitude = 47.6 + north / 111_320.0
        longitude = -122.3 + east / 75_000.0
        // Location time is in milliseconds.
        time = (base + seconds) * 1000L
        accuracy = 5f
    }

    /**
     * Rows come back as typed maps with integer columns as Long, hence the toLong() on expected
     * values.
     */
    private fun trips() = CursorHelper(DB.getDatabase(context).rawQuery("SELECT * FROM ${DB.TABLE_TRIP} ORDER BY id", null)).listOfTypedMaps

    /**
     * Each trip keeps its points in a separate database whose file name is stored in locDbName;
     * this counts the rows of its table l.
     */
    private fun points(trip: Map<String, Any>) = CursorHelper(
        android.database.sqlite.SQLiteDatabase.openDatabase(context.getDatabasePath(trip["locDbName"] as String).path, null, 0)
            .rawQuery("SELECT COUNT(*) FROM l", null)
    ).getOnlyIntValue()

    private fun notifications() = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun record(recorder: TripRecorder, vararg fixes: Location) {
        // The first fix opens the trip, and each later one is saved as MOVING.
        recorder.startTrip(fixes[0], BreadCrumbs.State.STARTING)
        fixes.drop(1).forEach { recorder.saveLocation(it, BreadCrumbs.State.MOVING) }
    }

    @Test
    fun breadCrumbsRecordsATripFromTheLocations() {
        context.settings("rsg.ms.47" to """[{"start":20000101,"stop":29991231,"tripIssuance":"ON"}]""")
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Starts the service with start id 1; the stop intent later goes to this same instance.
        val service = Robolectric.buildService(BreadCrumbs::class.java, BreadCrumbs.createIntent(context)).create().startCommand(0, 1)
        val fixes = listOf(fix(0, 0, 0), fix(300, 0, 60), fix(700, 200, 120), fix(1200, 400, 180))
        val locationManager = shadowOf(context.getSystemService(LocationManager::class.java))
        fixes.forEach {
            // Advancing the main looper 60 seconds lets timers due in that span run. Each fix is
            // then stamped with the current elapsedRealtimeNanos, matching the advanced clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            locationManager.simulateLocation(it.apply { elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            shadowOf(Looper.getMainLooper()).idle()
        }
        // stop() starts the service again with a stop intent, which is read back from the
        // started-service queue and delivered as start id 2.
        BreadCrumbs.stop(context)
        val stop: Intent = shadowOf(context as android.app.Application).nextStartedService
        service.withIntent(stop).startCommand(0, 2)

        val trip = trips().single()
        assertEquals(Gis.toInt(fixes[0].latitude).toLong(), trip["startLat"])
        assertEquals(Gis.toInt(fixes[0].longitude).toLong(), trip["startLon"])
        assertEquals(Gis.toInt(fixes[3].latitude).toLong(), trip["stopLat"])
        assertEquals(Gis.toInt(fixes[3].longitude).toLong(), trip["stopLon"])
        assertEquals(base + 59L, trip["startTime"])
        assertEquals(base + 180L, trip["stopTime"])
        assertEquals(Time.getYyyyMmDd(base + 59, Time.getTzOffsetSeconds()).toLong(), trip["day"])
        assertNotNull(trip["closeTime"])
        // Every one of the four fixes is stored as a point; stop coordinates and time come from
        // the last fix at 180 s.
        assertEquals(4, points(trip))
        // After the stop, the service has stopped itself and notification 10003 is posted.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNotNull(notifications().getNotification(10003))
    }

    @Test
    fun tooFewGoodPointsAbortsTheTripAndDeletesItsLocations() {
        val recorder = TripRecorder.getInstance(context)
        // The second fix is 20 km north only one second after the first.
        record(recorder, fix(0, 0, 0), fix(20_000, 0, 1))
        val locDbName = trips().single()["locDbName"] as String
        // A false result means the trip was dropped: its row and its location database file are
        // both removed.
        assertFalse(recorder.endActiveTrip(null, null, false, BreadCrumbs.State.STOPPED))
        assertTrue(trips().isEmpty())
        assertFalse(context.getDatabasePath(locDbName).exists())
    }

    @Test
    fun aTripWithNoSecondPointCountsASpuriousStart() {
        val recorder = TripRecorder.getInstance(context)
        // Two starts at the same place and time, each ended with no further fix, leave one
        // spurious-start row with count 2 and no trip row.
        repeat(2) {
            recorder.startTrip(fix(0, 0, 0), BreadCrumbs.State.STARTING)
            assertFalse(recorder.endActiveTrip(null, null, false, BreadCrumbs.State.STOPPED))
        }
        val starts = CursorHelper(DB.getDatabase(context).rawQuery("SELECT * FROM ${DB.TABLE_SPURIOUS_STARTS}", null)).listOfTypedMaps
        assertEquals(2L, starts.single()[DB.SS_COL_COUNT])
        assertTrue(trips().isEmpty())
    }

    @Test
    fun closeUnstoppedTripsClosesATripLeftOpenAtItsLastLocation() {
        record(TripRecorder.getInstance(context), fix(0, 0, 0), fix(300, 0, 60), fix(600, 0, 120))
        // The app dies: a new process finds the trip open.
        TripRecorder.releaseInstance()
        // Clearing the singletons makes getInstance below build a new recorder, which finds the
        // trip still open in the database.
        freshApp()
        val recorder = TripRecorder.getInstance(context)
        recorder.closeUnstoppedTrips()
        val trip = trips().single()
        // The trip is closed at its last stored fix, 600 m north at 120 s, and is marked appDied.
        assertEquals(Gis.toInt(fix(600, 0, 120).latitude).toLong(), trip["stopLat"])
        assertEquals(1L, trip["appDied"])
        assertNotNull(trip["closeTime"])
        assertTrue(recorder.wasInterrupted())
        val geofenceExit = Intent(context, GeofenceStore.ExitReceiver::class.java)
        // FLAG_NO_CREATE only looks up an existing broadcast, so closing must have registered the
        // geofence exit alert. Sending it with KEY_PROXIMITY_ENTERING false reports leaving the
        // area, after which notification 10001 is expected.
        val alert = PendingIntent.getBroadcast(context, 0, geofenceExit, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        alert.send(context, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(notifications().getNotification(10001))
    }

    /**
     * Stores the three settings under which the following tests expect long-distance behaviour.
     */
    private fun longDistance() = context.settings("rsg.ms.24" to true, "rsg.ms.37" to 1_000, "rsg.ms.36" to 5)

    /** A long-distance trip whose locations time out: it stays open until it is closed later. */
    private fun interruptLongDistanceTrip() {
        longDistance()
        val recorder = TripRecorder.getInstance(context)
        // Three fixes, 3 km and then a further 6 km apart at 10-minute steps; passing true as the
        // third endActiveTrip argument leaves the trip open instead of closed.
        record(recorder, fix(0, 0, 0), fix(3_000, 0, 600), fix(9_000, 0, 1_200))
        recorder.endActiveTrip(null, null, true, BreadCrumbs.State.STOPPED)
    }

    private fun expireLongDistanceTrip() {
        // The broadcast is limited to the app's own package, and idling the main looper runs its
        // receiver before the assertions.
        context.sendBroadcast(Intent("com.garvaro.TRE").setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun longDistanceClosesAnInterruptedTripOnceItExpired() {
        interruptLongDistanceTrip()
        assertNull(trips().single()["closeTime"])

        expireLongDistanceTrip()
        val trip = trips().single()
        assertNotNull(trip["closeTime"])
        // Once closed, the trip's locationTimeout is 0 and matchedCount0 is 1.
        assertEquals(0L, trip["locationTimeout"])
        assertEquals(1L, trip["matchedCount0"])
    }

    @Test
    fun longDistanceDropsAnExpiredInterruptedTripLeftWithTooFewGoodPoints() {
        interruptLongDistanceTrip()
        val locDbName = trips().single()["locDbName"] as String
        // Deleting the location database first leaves the trip with no points when it expires, so
        // it is removed instead of closed.
        context.deleteDatabase(locDbName)

        expireLongDistanceTrip()
        assertTrue(trips().isEmpty())
        assertFalse(context.getDatabasePath(locDbName).exists())
    }

    @Test
    fun longDistanceSplitsARoundTripAtItsFurthestPoint() {
        longDistance()
        val recorder = TripRecorder.getInstance(context)
        val furthest = fix(5_000, 0, 900)
        // The fixes go out to 5 km at 900 s and come back to 300 m at 2,100 s, so the split is
        // expected at the furthest fix.
        record(recorder, fix(0, 0, 0), fix(2_000, 0, 300), furthest, fix(2_500, 0, 1_500), fix(300, 0, 2_100))
        assertTrue(recorder.endActiveTrip(null, null, false, BreadCrumbs.State.STOPPED))
        val trip = trips().single()
        assertEquals(Gis.toInt(furthest.latitude).toLong(), trip["splitLat"])
        assertEquals(base + 900L, trip["splitTime"])
        assertNotNull(trip["closeTime"])
    }

    @Test
    fun longDistanceRejectsAShortTripWithItsLegs() {
        longDistance()
        val recorder = TripRecorder.getInstance(context)
        record(recorder, fix(0, 0, 0), fix(200, 0, 60), fix(400, 0, 120))
        recorder.endActiveTrip(null, null, true, BreadCrumbs.State.STOPPED)
        // A second leg an hour later, running from 450 m back to 100 m, is linked to the first
        // through startTripId.
        record(recorder, fix(450, 0, 3_600), fix(300, 0, 3_660), fix(100, 0, 3_720))
        // Rows are read before ending, so their locDbName values are still known after the rows
        // are removed.
        val legs = trips()
        assertEquals(legs[0]["id"], legs[1]["startTripId"])
        // Ending returns false and removes both legs along with each leg's location database.
        assertFalse(recorder.endActiveTrip(null, null, false, BreadCrumbs.State.STOPPED))
        assertTrue(trips().isEmpty())
        legs.forEach { assertFalse(context.getDatabasePath(it["locDbName"] as String).exists()) }
    }
}
