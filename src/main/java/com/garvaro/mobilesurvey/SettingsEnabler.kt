/*
 * Requests the runtime permissions a Cordova plugin needs and reads device settings such as
 * location providers, Wi-Fi and a battery saver toggle into small enums. Permissions go in two
 * rounds: foreground ones first, then background location, with each result fed back through
 * onRequestPermissionResult. Construction registers one content observer on the Secure and Global
 * settings tables. Every change reruns the notification check and recomputes whether location is
 * at HIGH, calling locationAdequacyCallback only when that answer flips. stop() unregisters the
 * observer and drops the callback.
 */
package com.garvaro.mobilesurvey

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin

class SettingsEnabler
    (
    private val cordova:CordovaInterface,
    private val plugin: CordovaPlugin,
    val context: Context,
    val longDistanceMode:Boolean,
    var locationAdequacyCallback:((sufficient:Boolean)->Unit)?=null
) {


    // Holds the onComplete of the request in flight; a second ensurePermissions call before
    // results arrive replaces it, so only the latest caller is answered.
    private var permissionsCallback:((Boolean)->Unit)?=null
    // Android grants background location only after foreground location, so it is asked for on
    // its own once the others are answered.
    fun ensurePermissions(activity:Activity, onComplete:(Boolean)->Unit){
        // On Android 13 with nothing granted, the first round asks for the three foreground
        // permissions with FOREGROUND_REQUEST. Once they are granted only background is missing,
        // so foreground is empty and request falls back to it with BACKGROUND_REQUEST.
        val missing=requiredPermissions().filterNot{cordova.hasPermission(it)}
        val foreground=missing.filter{it!=Manifest.permission.ACCESS_BACKGROUND_LOCATION}
        val request=foreground.ifEmpty{missing}
        // With nothing missing, the call completes at once without touching permissionsCallback.
        if(request.isEmpty()){ onComplete(true); return }
        permissionsCallback=onComplete
        cordova.requestPermissions(plugin, if(foreground.isEmpty()) BACKGROUND_REQUEST else FOREGROUND_REQUEST, request.toTypedArray())
    }
    // The plugin hands back the results of the requests made by ensurePermissions.
    fun onRequestPermissionResult(requestCode:Int, grantResults:IntArray){
        // Results with no pending request are ignored; the field is cleared first so the recursive
        // ensurePermissions below can set it again.
        val onComplete=permissionsCallback?:return
        permissionsCallback=null
        val granted=grantResults.all{it==PackageManager.PERMISSION_GRANTED}
        // A fully granted foreground round loops back to ask for background. Otherwise every
        // required permission is rechecked, so a partial grant yields false.
        if(granted && requestCode==FOREGROUND_REQUEST) ensurePermissions(cordova.activity, onComplete)
        else onComplete(granted && requiredPermissions().all{cordova.hasPermission(it)})
    }
    // Activity recognition and background location apply from Android 10, notifications from
    // Android 13.
    private fun requiredPermissions()=listOfNotNull(
        Manifest.permission.ACCESS_FINE_LOCATION,
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) Manifest.permission.ACTIVITY_RECOGNITION else null,
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) Manifest.permission.ACCESS_BACKGROUND_LOCATION else null)
    // DENIED and BG_OFF do nothing here, HIGH only reruns the notification check, and GPS, LOW or
    // OFF lead to the auto-revoke check.
    fun ensureLocAppPermitted(activity: Activity){
        val loc=getLocSetting(activity)
        when(loc){
            Loc.DENIED, Loc.BG_OFF-> {}
            Loc.HIGH-> {
                notificationEnabler.checkAndNotify()
            }
            else->{ensureAutoRevokeOff(activity)}
        }
    }
    // Kotlin runs property initializers and init in textual order, so this exists before init
    // registers the observer that uses it.
    private val notificationEnabler=NotificationEnabler(longDistanceMode, context)
    private val settingsObserver: SettingsObserver
    // Last adequacy value reported; it is seeded in init so the callback fires only on a real
    // change.
    private var locationAdequacy=false
    companion object{
        fun getWifiSetting(context: Context):Wifi=try{
            // A WIFI_ON value of 0 reads as OFF, any other value as ON, and a missing setting as
            // UNKNOWN.
            if(Settings.Global.getInt(context.applicationContext.contentResolver, Settings.Global.WIFI_ON)==0) Wifi.OFF else Wifi.ON
        }catch (e:Settings.SettingNotFoundException){ Wifi.UNKNOWN }
        fun isLocationAdequate(context: Context):Boolean=Loc.HIGH==getLocSetting(context)
        fun getLocSetting(context: Context):Loc{
            val lm= context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gps=lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // Without fine location the result is DENIED whatever the providers say. Both
            // providers give HIGH, or BG_OFF on Android 10+ without background location. GPS alone
            // gives GPS, network alone gives LOW. Example: permission granted, GPS on, network off
            // gives GPS.
            return when{
                PackageManager.PERMISSION_GRANTED!=ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) -> Loc.DENIED
                gps && network -> if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && PackageManager.PERMISSION_GRANTED!=ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                ) Loc.BG_OFF else Loc.HIGH
                gps->Loc.GPS
                network->Loc.LOW
                else->Loc.OFF
            }
        }
        fun getBatterySaverSetting(context: Context):BatterySaver{
            // A missing setting comes back as -1 and so reads as OFF.
            return if(1==getToggleSetting(context, "low_power")) BatterySaver.ON else BatterySaver.OFF
        }
        /**
         * Before Android 10 activity recognition is not a runtime permission, so it reads ON.
         */
        fun getActivitySetting(context: Context):ActivityEnum=
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && (PackageManager.PERMISSION_GRANTED!=
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION))) ActivityEnum.OFF else ActivityEnum.ON
        /**
         * Any exception while reading is logged and turned into -1.
         */
        fun getToggleSetting(context: Context, name:String, secure:Boolean=false)=try{
            if(secure) Settings.Secure.getInt(context.contentResolver, name)
            else Settings.Global.getInt(context.contentResolver, name)
        }catch (e:Exception){ Logger.log(context, "getToggleSetting $name n/a "+e); -1 }
        const val TAG="SettingsEnabler"
        private const val FOREGROUND_REQUEST=1
        private const val BACKGROUND_REQUEST=2
        // The system revokes the permissions of an app left unused for about this long.
        private const val AUTO_REVOKE_DAYS=90
    }
    init{
        val appContext=context.applicationContext
        if(Constants.translations.isEmpty())Constants.setTranslations(appContext)
        settingsObserver= SettingsObserver(appContext)
        // notifyForDescendants is true, so a change to any key under either table reaches
        // onChange.
        appContext.contentResolver.apply{
            registerContentObserver(Settings.Secure.CONTENT_URI, true, settingsObserver)
            registerContentObserver(Settings.Global.CONTENT_URI, true, settingsObserver)
        }
        locationAdequacy=isLocationAdequate()
    }
    fun isLocationAdequate():Boolean=Companion.isLocationAdequate(context)
    fun stop(){
        with(context.applicationContext.contentResolver){
            unregisterContentObserver(settingsObserver)
        }
        locationAdequacyCallback=null
    }
    private fun reportLocationAdequacy(){
        Log.d(TAG,"reportLocationAdequacy starts $locationAdequacy")
        if(locationAdequacy!=isLocationAdequate()){
            locationAdequacy=!locationAdequacy
            locationAdequacyCallback?.invoke(locationAdequacy)
        }
        Log.d(TAG,"reportLocationAdequacy ends $locationAdequacy")
    }
    // The main-looper Handler makes onChange run on the main thread.
    private inner class SettingsObserver(private val context: Context):ContentObserver(Handler(Looper.getMainLooper())){
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            Log.d(TAG,"SettingsObserver onChange() called w/ $uri")
            Logger.log(context,"Pref changed w/ $uri", true)
            notificationEnabler.checkAndNotify()
            reportLocationAdequacy()
        }
    }
    enum class Setting{LOCATION,WIFI,AIRPLANE,POWER, AGPS}
    enum class Wifi(val enabled:Int){ON(2), OFF(0),UNKNOWN(1)}
    enum class Loc(val enabled: Int){OFF(0), LOW(1), HIGH(2), DENIED(5), GPS(6), BG_OFF(7)}
    enum class BatterySaver(val enabled:Int){OFF(0),ON(1)}
    enum class ActivityEnum(val enabled:Int){OFF(2),ON(3)}
    private fun ensureAutoRevokeOff(activity:Activity){
        // The auto-revoke intent and isAutoRevokeWhitelisted need Android 11.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)return
        val sp=activity.getSharedPreferences("rsg.ms.17", 0)
        val apkInstalledYMD= Time.getYyyyMmDd(sp.getLong("rsg.ms.34", 0L).toInt(), 0)
        val apkExpiresYMD= Time.getYyyyMmDd(sp.getLong("rsg.ms.35", 0L).toInt(), 0)
        val daysInclusive= Time.getInclusiveDaysBetween(apkInstalledYMD, apkExpiresYMD)
        val pm=activity.packageManager
        val now=Time.getSystemSeconds()
        val todayYmd= Time.getYyyyMmDd(now, Time.getTzOffsetSeconds())
        val key="lastRevokePermCheckYmd"
        // Defaulting to today makes daysSince small when the key is absent, which is why the check
        // below also tests contains.
        val lastCheckedYmd=sp.getInt(key, todayYmd)
        val daysSince=Time.getInclusiveDaysBetween(lastCheckedYmd, todayYmd)
        // Only a study long enough for the app to be auto-revoked needs the exemption, asked for
        // at most once per that period.
        if(pm.isAutoRevokeWhitelisted || daysInclusive<=AUTO_REVOKE_DAYS) return
        // With a 120-day span, the first call finds no key and opens the settings page. Later
        // calls within 90 days return here, and after more than 90 days the page opens again.
        if(sp.contains(key) && daysSince<=AUTO_REVOKE_DAYS) return
        activity.startActivity(Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS, Uri.fromParts("package", activity.packageName, null)))
        // The date is stored once the page is launched, whatever the user then chooses.
        sp.edit{ putInt(key, todayYmd) }
    }

}
