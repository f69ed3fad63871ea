/*
 * Checks the Capacitor ExactAlarmPermissionPlugin through the real MainActivity bridge, with
 * ShadowAlarmManager deciding whether exact alarms may be scheduled. hasPermission and an
 * already-granted requestPermission answer at once. A refused requestPermission opens the system
 * settings screen for this package and answers only after the activity result returns, reporting
 * the grant as it stands at that point.
 */
package com.garvaro.rmove

import android.app.Activity
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ExactAlarmPermissionPluginTest {

    @Test
    fun hasPermissionAnswersTheGrant() {
        val web = WebLayer()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // capacitor() posts the call and waits for the evaluated script that carries its callback
        // id.
        val granted = web.capacitor("ExactAlarmPermissionPlugin", "hasPermission")
        println("hasPermission -> $granted")
        assertTrue(granted.contains("\"hasPermission\":true"))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertTrue(web.capacitor("ExactAlarmPermissionPlugin", "hasPermission").contains("\"hasPermission\":false"))
    }

    @Test
    fun requestPermissionAnswersAtOnceWhenGranted() {
        val web = WebLayer()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(web.capacitor("ExactAlarmPermissionPlugin", "requestPermission").contains("\"granted\":true"))
        // When permission is already granted, no settings activity is started.
        assertNull(shadowOf(web.activity).nextStartedActivityForResult)
    }

    @Test
    fun requestPermissionOpensTheSettingsAndAnswersOnReturn() {
        val web = WebLayer()
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // Posted without waiting, because the answer comes only after the settings screen returns.
        web.post("""{"callbackId":"req","pluginId":"ExactAlarmPermissionPlugin","methodName":"requestPermission","options":{}}""")
        var started = shadowOf(web.activity).nextStartedActivityForResult
        // The activity is started off the test thread, so this polls up to 100 times about 10 ms
        // apart, idling the main looper each time.
        repeat(100) {
            if (started == null) {
                shadowOf(android.os.Looper.getMainLooper()).idle()
                Thread.sleep(10)
                started = shadowOf(web.activity).nextStartedActivityForResult
            }
        }
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.intent.action)
        assertEquals(Uri.parse("package:${web.activity.packageName}"), started.intent.data)

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The result code is RESULT_CANCELED, yet the answer reports granted true: it follows the
        // alarm manager's state on return, not the result code.
        shadowOf(web.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        val answer = web.answer("\"callbackId\":\"req\"")
        println("requestPermission -> $answer")
        assertTrue(answer.contains("\"granted\":true"))
    }
}
