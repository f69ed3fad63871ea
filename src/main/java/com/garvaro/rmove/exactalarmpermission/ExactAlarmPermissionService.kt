/*
 * Checks and requests the Android exact-alarm permission for one activity and reports request
 * outcomes on a shared flow. The constructor registers an activity-result launcher.
 * requestPermission either reports true at once or opens the system settings screen, and when that
 * screen returns, the callback re-reads the permission. Outcomes are emitted from a background
 * scope to collectors of responseSignal.
 */
package com.garvaro.rmove.exactalarmpermission

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class ExactAlarmPermissionService(private val activity: ComponentActivity) {
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * With no replay, a value emitted while nothing is collecting is lost, so callers must
     * subscribe before requesting.
     */
    private val _responseSignal = MutableSharedFlow<Boolean>()
    val responseSignal = _responseSignal.asSharedFlow()

    private val contract = ActivityResultContracts.StartActivityForResult()
    private val resultLauncher: ActivityResultLauncher<Intent>

    init {
        // The result code is ignored; the state is re-read from AlarmManager once the settings
        // screen closes.
        resultLauncher = activity.registerForActivityResult(contract) {
            notifyPermissionState(hasPermission())
        }
    }

    fun requestPermission() {
        if (hasPermission()) {
            notifyPermissionState(true)
            return
        }
        val intent = Intent()
        intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
        intent.data = Uri.parse("package:${activity.packageName}")
        resultLauncher.launch(intent)
    }

    fun hasPermission(): Boolean {
        // Before Android 12 (API 31), exact alarms need no grant, so true is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = activity.getSystemService(AlarmManager::class.java)
            alarmManager.canScheduleExactAlarms()
        } else {
            true
        }
    }

    private fun notifyPermissionState(granted: Boolean) {
        coroutineScope.launch {
            _responseSignal.emit(granted)
        }
    }
}
