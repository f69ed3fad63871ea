/*
 * Connects the Cordova web layer to native work by action name, returning false for unknown
 * actions so Cordova treats them as unhandled. Permission and settings calls share one
 * SettingsEnabler, created lazily on first need and kept until onDestroy; it also receives the
 * permission results. "start" checks registration and study timing before choosing a service to
 * start, and "stop" sends BreadCrumbs its stop request. "settings" leaves its callback open so
 * that later changes in location adequacy reach the same JavaScript callback.
 */
package com.garvaro.mobilesurvey

import com.garvaro.mobilesurvey.extensions.getAppPreferences
import com.garvaro.mobilesurvey.extensions.isBeforeTripCollectionTime
import com.garvaro.mobilesurvey.extensions.isParticipantRegistered
import com.garvaro.mobilesurvey.prepareforstudy.PrepareForStudyService
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * The web layer's way to the recording, settings and to-do jobs (service "MobileSurvey").
 */
class MobileSurveyPlugin : CordovaPlugin() {

    /**
     * Created on first use by settingsEnabler() and cleared in onDestroy.
     */
    private var settingsEnabler: SettingsEnabler? = null

    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        // Every handled branch answers its callback; returning true tells Cordova the action
        // exists.
        when (action) {
            "settings" -> settings(callbackContext)
            "ensurePermissions" -> settingsEnabler().ensurePermissions(cordova.activity) { granted ->
                callbackContext.success(JSONObject().put("granted", granted))
            }
            "ensureLocAppPermitted" -> {
                settingsEnabler().ensureLocAppPermitted(cordova.activity)
                callbackContext.success()
            }
            "todo" -> TodoCounter(cordova.context).let {
                callbackContext.success(JSONObject().put("count", it.count()).put("perDay", JSONArray(it.countPerDay())))
            }
            "start" -> start(callbackContext)
            "stop" -> {
                // Sends the stop request even when no recording is running; the service handles
                // that case.
                BreadCrumbs.stop(cordova.context)
                callbackContext.success()
            }
            else -> return false
        }
        return true
    }

    /**
     * Answers the settings, then keeps the callback for each change of location adequacy.
     */
    private fun settings(callbackContext: CallbackContext) {
        val context = cordova.context
        // Replaces any earlier callback, so only the latest "settings" call receives adequacy
        // changes.
        settingsEnabler().locationAdequacyCallback = { adequate ->
            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, JSONObject().put("locationAdequate", adequate)).apply { keepCallback = true })
        }
        val settings = JSONObject()
            .put("location", SettingsEnabler.getLocSetting(context).enabled)
            .put("wifi", SettingsEnabler.getWifiSetting(context).enabled)
            .put("batterySaver", SettingsEnabler.getBatterySaverSetting(context).enabled)
            .put("activity", SettingsEnabler.getActivitySetting(context).enabled)
        // keepCallback keeps the JavaScript callback alive for the adequacy updates sent above.
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, settings).apply { keepCallback = true })
    }

    private fun start(callbackContext: CallbackContext) {
        val context = cordova.context
        val prefs = context.getAppPreferences()
        if (!prefs.isParticipantRegistered()) {
            callbackContext.error("not registered")
            return
        }
        // An IllegalStateException from isBeforeTripCollectionTime ends the call with its message
        // as the error.
        val beforeCollection = try {
            prefs.isBeforeTripCollectionTime()
        } catch (unknownStart: IllegalStateException) {
            callbackContext.error(unknownStart.message)
            return
        }
        // Before collection time PrepareForStudyService is started, otherwise BreadCrumbs.
        context.startService(if (beforeCollection) PrepareForStudyService.createIntent(context) else BreadCrumbs.createIntent(context))
        callbackContext.success()
    }

    /**
     * The preference flag is read only when the enabler is created, so later changes do not reach
     * an existing one.
     */
    private fun settingsEnabler(): SettingsEnabler = settingsEnabler
        ?: SettingsEnabler(cordova, this, cordova.context, cordova.context.getAppPreferences().getBoolean("rsg.ms.24", false))
            .also { settingsEnabler = it }

    @Deprecated("Cordova hands permission results here")
    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // With no enabler yet, the result is ignored.
        settingsEnabler?.onRequestPermissionResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        settingsEnabler?.stop()
        settingsEnabler = null
    }
}
