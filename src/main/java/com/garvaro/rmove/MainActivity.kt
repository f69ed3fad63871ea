package com.garvaro.rmove

import android.os.Bundle
import com.garvaro.rmove.exactalarmpermission.ExactAlarmPermissionPlugin
import com.getcapacitor.BridgeActivity

/**
 * The app's start: the web layer in Capacitor's bridge, with the app's own plugins.
 */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(ExactAlarmPermissionPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
