/*
 * Robolectric tests of starting a study. PrepareForStudyService runs in the foreground and queues
 * the start-tracking work, delayed until a day before the stored start. That work either prompts
 * the participant or starts recording, depending on the app process's importance. The tests also
 * check each start prompt's text, icon and action, and what NotificationEnabler posts. WorkManager
 * is replaced by its test version with a synchronous executor.
 */
package com.garvaro.mobilesurvey

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import capacitor.cordova.android.plugins.R
import com.garvaro.mobilesurvey.notification.NotificationUtils
import com.garvaro.mobilesurvey.notification.starttracking.GeofenceExitNotification
import com.garvaro.mobilesurvey.notification.starttracking.NotTrackingNotification
import com.garvaro.mobilesurvey.notification.starttracking.PrepareForStudyNotification
import com.garvaro.mobilesurvey.notification.starttracking.StartTrackingNotification
import com.garvaro.mobilesurvey.prepareforstudy.PrepareForStudyService
import com.garvaro.mobilesurvey.worker.StartTrackingWorker
import com.garvaro.mobilesurvey.extensions.setupAppEntrypoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StudyStartTest {
    /**
     * The test WorkManager must exist before any worker is enqueued.
     */
    private val context = freshApp().apply {
        setupAppEntrypoint()
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
    /**
     * Shadow of the notification manager, used to read posted notifications by id.
     */
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Read once, so every offset in a test is measured from the same second.
     */
    private val now = Time.getSystemSeconds().toLong()

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Each call takes the next started-service intent, so order of calls matches order of starts.
     */
    private fun startedService(): Intent = shadowOf(context as Application).nextStartedService

    private fun work() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("START_BREADCRUMBS_WORKER_TAG").get()

    /**
     * Starts the service after showing the not-tracking prompt. It checks that the service runs in
     * the foreground under 10004 on the FOREGROUND channel with its text, and that nothing is left
     * under 10000.
     */
    private fun prepareForStudy(): PrepareForStudyService {
        NotTrackingNotification.build(context).show(context)
        val service = Robolectric.buildService(PrepareForStudyService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(10004, shadowOf(service).lastForegroundNotificationId)
        assertEquals("FOREGROUND", notification.channelId)
        assertEquals(Constants.translations["SERVICE_NOTIFICATION_PREPARE_FOR_STUDY"], notification.text())
        assertNull(notifications.getNotification(10000))
        return service
    }

    @Test
    fun prepareForStudyWaitsForTheDayBeforeTheStart() {
        context.settings("rsg.ms.34" to now + 3 * 86_400)
        prepareForStudy()
        // A start three days away gives a delay of about two days (172,800,000 ms, within 10 s).
        assertEquals(2 * 86_400_000.0, work().single().initialDelayMillis.toDouble(), 10_000.0)

        // stop() sends the service an intent; starting the service with that intent makes it stop
        // itself.
        PrepareForStudyService.stop(context)
        val service = Robolectric.buildService(PrepareForStudyService::class.java, startedService()).create().startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun prepareForStudyWithNoStartStartsTrackingAtOnce() {
        prepareForStudy()
        // With no start stored, the work is queued with no delay.
        assertEquals(0L, work().single().initialDelayMillis)
    }

    /**
     * Fakes this app's process importance for the worker to read, runs the work, and polls up to
     * 200 times 10 ms before checking that it succeeded.
     */
    private fun runWorker(importance: Int) {
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(RunningAppProcessInfo().also {
            it.processName = context.packageName
            it.importance = importance
        }))
        StartTrackingWorker.enqueue(context, 0)
        repeat(200) { if (work().single().state != WorkInfo.State.SUCCEEDED) Thread.sleep(10) }
        assertEquals(WorkInfo.State.SUCCEEDED, work().single().state)
    }

    @Test
    fun startTrackingWorkerInTheBackgroundPromptsTheParticipant() {
        context.settings("rsg.ms.16" to "ACT")
        // A cached process counts as background. The worker posts the start-tracking prompt under
        // 10004 and sends PrepareForStudyService a stop intent.
        runWorker(RunningAppProcessInfo.IMPORTANCE_CACHED)
        assertEquals(Constants.translations["NOTIFICATION_START_TRACKING_TEXT"], notifications.getNotification(10004).text())
        val stop = startedService()
        assertEquals(PrepareForStudyService::class.java.name, stop.component!!.className)
        assertTrue(stop.getBooleanExtra("STOP_KEY", false))
    }

    @Test
    fun startTrackingWorkerInTheForegroundStartsRecording() {
        // In the foreground, BreadCrumbs starts first, then PrepareForStudyService, and no prompt
        // is posted.
        runWorker(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        assertEquals(BreadCrumbs::class.java.name, startedService().component!!.className)
        assertEquals(PrepareForStudyService::class.java.name, startedService().component!!.className)
        assertNull(notifications.getNotification(10004))
    }

    @Test
    fun promptsShowTheirTextAndStartRecording() {
        val exit = Location("gps").apply { latitude = 47.6; longitude = -122.3 }
        // Each entry pairs a prompt with its translation key and the service its one action
        // starts.
        val prompts = listOf(
            Triple(GeofenceExitNotification.build(context, exit).notification, "NOTIFICATION_GEOFENCE_EXITED_TEXT", BreadCrumbs::class.java),
            Triple(NotTrackingNotification.build(context).notification, "NOTIFICATION_NOT_TRACKING_TEXT", BreadCrumbs::class.java),
            Triple(PrepareForStudyNotification.build(context).notification, "NOTIFICATION_PREPARE_FOR_STUDY_TEXT", PrepareForStudyService::class.java),
            Triple(StartTrackingNotification.build(context).notification, "NOTIFICATION_START_TRACKING_TEXT", BreadCrumbs::class.java))
        for ((notification, key, starts) in prompts) {
            assertEquals(Constants.translations[key], notification.text())
            assertEquals(R.drawable.notification, notification.smallIcon.resId)
            val action = notification.actions.single()
            assertEquals(Constants.translations["NOTIFICATION_ACTION_START_RECORDING_TEXT"], action.title)
            assertEquals(starts.name, shadowOf(action.actionIntent).savedIntent.component!!.className)
        }
        // The geofence-exit action carries the exit location under LOCATION_KEY.
        val handedOn = shadowOf(prompts[0].first.actions[0].actionIntent).savedIntent.getParcelableExtra("LOCATION_KEY", Location::class.java)
        assertEquals(47.6, handedOn!!.latitude, 0.0)

        GeofenceExitNotification.build(context, exit).show(context)
        NotTrackingNotification.build(context).show(context)
        PrepareForStudyNotification.build(context).show(context)
        // One call removes all three prompts shown just before.
        NotificationUtils.dismissStartTrackingNotifications(context)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun notificationEnablerPromptsWhatTheParticipantShouldDo() {
        context.settings("rsg.ms.34" to now + 3 * 86_400)
        // With only a start three days away set, nothing is posted.
        NotificationEnabler(false, context).checkAndNotify()
        assertTrue(notifications.allNotifications.isEmpty())

        context.settings("rsg.ms.16" to "ACT")
        NotificationEnabler(false, context).checkAndNotify()
        // With the value "ACT" added, the enabler posts under 10002.
        assertNotNull(notifications.getNotification(10002))

        context.settings("rsg.ms.34" to now - 86_400)
        NotificationEnabler(false, context).checkAndNotify()
        // Once the start is a day in the past, it posts under 10000.
        assertNotNull(notifications.getNotification(10000))
    }
}
