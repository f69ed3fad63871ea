/*
 * Drives the MobileSurvey Cordova service through MainActivity's bridge the way the web layer
 * calls it. It then checks the evaluated answer scripts, started activities and services, and
 * stored preferences. Permissions are granted through the application shadow. Location providers
 * are switched through the LocationManager shadow together with a change notification on the
 * location mode setting. Covers the settings report and its kept callback, the two-step location
 * permission request, the auto-revoke prompt, the to-do count, and starting and stopping
 * recording.
 */
package com.garvaro.rmove

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.garvaro.mobilesurvey.BreadCrumbs
import com.garvaro.mobilesurvey.Time
import com.garvaro.mobilesurvey.freshApp
import com.garvaro.mobilesurvey.prepareforstudy.PrepareForStudyService
import com.garvaro.mobilesurvey.settings
import com.garvaro.mobilesurvey.today
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MobileSurveyPluginTest {
    private val context = freshApp() as Application
    private val web = WebLayer()
    private val now = Time.getSystemSeconds().toLong()
    private val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    private val gps = shadowOf(context.getSystemService(LocationManager::class.java))

    /**
     * Both providers change together; the change notification on LOCATION_MODE plus a main-looper
     * idle lets observers of that setting react before the test goes on.
     */
    private fun providers(enabled: Boolean) {
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled)
        context.contentResolver.notifyChange(Settings.Secure.getUriFor(Settings.Secure.LOCATION_MODE), null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun settingsAnswerAndLocationAdequacyChangesReachTheKeptCallback() {
        shadowOf(context).grantPermissions(*locationPermissions)
        providers(false)
        val settings = web.cordova("settings")
        // With providers off, location reports 0; batterySaver, activity and wifi come in the same
        // answer.
        assertTrue(settings, settings.contains("\"location\":0") && settings.contains("\"batterySaver\":0"))
        assertTrue(settings, settings.contains("\"activity\":2") && settings.contains("\"wifi\""))

        providers(true)
        // Turning providers on pushes a new script through the callback kept from the settings
        // call.
        val adequate = web.answer("\"locationAdequate\":true")
        providers(true)
        // A second identical change leaves the last evaluated script as the very same object, so
        // nothing new is sent when adequacy is unchanged.
        assertSame(adequate, shadowOf(web.activity.bridge.webView).lastEvaluatedJavascript)
        providers(false)
        web.answer("\"locationAdequate\":false")
    }

    @Test
    fun ensurePermissionsAsksForForegroundThenBackground() {
        // Posted without waiting, since each permission request must be answered before the call
        // completes.
        web.post("""{"type":"cordova","callbackId":"perm","service":"MobileSurvey","action":"ensurePermissions","actionArgs":"[]"}""")
        // Fine location is expected first and background location second, each in its own request.
        for (expected in listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            var request = shadowOf(web.activity).nextStartedActivityForResult
            // Polls up to 200 times about 10 ms apart, because the request is started off the test
            // thread.
            repeat(200) {
                if (request == null) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(10)
                    request = shadowOf(web.activity).nextStartedActivityForResult
                }
            }
            val asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            assertTrue(asked.contains(expected))
            shadowOf(context).grantPermissions(*asked)
            // Grants the asked permissions in the shadow and returns every result as
            // PERMISSION_GRANTED.
            shadowOf(web.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED }))
        }
        // Cordova answers name the callback id in single quotes.
        val answer = web.answer("'perm'")
        assertTrue(answer, answer.contains("\"granted\":true"))
    }

    @Test
    fun ensureLocAppPermittedAsksOnceToKeepPermissions() {
        shadowOf(context).grantPermissions(*locationPermissions)
        // Stores now under rsg.ms.34 and a time 200 days ahead under rsg.ms.35.
        context.settings("rsg.ms.34" to now, "rsg.ms.35" to now + 200 * 86_400L)
        web.cordova("ensureLocAppPermitted")
        assertEquals(Intent.ACTION_AUTO_REVOKE_PERMISSIONS, shadowOf(web.activity).nextStartedActivity.action)
        // The first call opens the auto-revoke settings screen and records today as yyyymmdd; the
        // second call on the same day starts nothing.
        assertEquals(today(), context.getSharedPreferences("rsg.ms.17", 0).getInt("lastRevokePermCheckYmd", 0))
        web.cordova("ensureLocAppPermitted")
        assertNull(shadowOf(web.activity).nextStartedActivity)
    }

    @Test
    fun todoAnswersTheCount() {
        context.settings("rsg.ms.47" to """[{"start":${Time.addDays(today(), -2)},"stop":${today()},"summaryIssuance":"EVERYDAY"}]""")
        val todo = web.cordova("todo")
        // EVERYDAY over three days ending today gives [1, 1, 0], since today's slot stays 0, so
        // the count is 2.
        assertTrue(todo, todo.contains("\"count\":2") && todo.contains("\"perDay\":[1,1,0]"))
    }

    @Test
    fun startAndStopRecording() {
        // Without an activation code, start answers with a message containing not registered.
        assertTrue(web.cordova("start").contains("not registered"))
        context.settings("rsg.ms.16" to "ACT", "rsg.ms.34" to now + 3 * 86_400)
        web.cordova("start")
        // With rsg.ms.34 three days ahead, start launches PrepareForStudyService; once it is set
        // to now, start launches BreadCrumbs. Each nextStartedService call takes the next queued
        // start.
        assertEquals(PrepareForStudyService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        context.settings("rsg.ms.34" to now)
        web.cordova("start")
        assertEquals(BreadCrumbs::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        web.cordova("stop")
        // stop starts the service again, with STOP_KEY true.
        assertTrue(shadowOf(context).nextStartedService.getBooleanExtra("STOP_KEY", false))
    }
}
