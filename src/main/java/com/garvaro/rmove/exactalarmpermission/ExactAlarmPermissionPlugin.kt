/*
 * Exposes exact-alarm permission checks and requests to the Capacitor JavaScript side. load
 * creates the service against the host activity. hasPermission answers synchronously, while
 * requestPermission subscribes to the service's result flow and then triggers the request,
 * resolving the call with the first value that arrives.
 */
@file:JvmName("ExactAlarmPermissionPluginKt")

package com.garvaro.rmove.exactalarmpermission

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.garvaro.rmove.resolveWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

const val HAS_PERMISSION_KEY = "hasPermission"

const val GRANTED_KEY = "granted"

@CapacitorPlugin(
    name = "ExactAlarmPermissionPlugin"
)
class ExactAlarmPermissionPlugin : Plugin() {
    /**
     * Set only in load; calling either plugin method before load would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var exactAlarmService: ExactAlarmPermissionService

    override fun load() {
        super.load()
        exactAlarmService = ExactAlarmPermissionService(activity)
    }

    @PluginMethod
    fun hasPermission(call: PluginCall) {
        val hasPermission = exactAlarmService.hasPermission()
        call.resolveWith(HAS_PERMISSION_KEY to hasPermission)
    }

    @PluginMethod
    fun requestPermission(call: PluginCall) {
        // A new scope is created per request and cancelled after the first result, so the
        // collector stops and the call resolves once.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // Collection is set up before the request because responseSignal keeps no replay:
        // started undispatched, the collector subscribes before launch returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            exactAlarmService.responseSignal.collect { granted ->
                call.resolveWith(GRANTED_KEY to granted)
                scope.cancel()
            }
        }
        exactAlarmService.requestPermission()
    }
}
