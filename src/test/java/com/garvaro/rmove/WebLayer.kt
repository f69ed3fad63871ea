package com.garvaro.rmove

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * The app started as Android starts it, called the way its web layer calls it: messages posted
 * to the bridge, answers read from the JavaScript the bridge evaluates.
 */
class WebLayer {
    val activity: MainActivity

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.6723.0"
        })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private val webView get() = activity.bridge.webView
    private var calls = 0

    fun capacitor(plugin: String, method: String): String {
        val id = "cb${++calls}"
        post("""{"callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":{}}""")
        return answer("\"callbackId\":\"$id\"")
    }

    fun cordova(action: String, args: String = "[]"): String {
        val id = "MobileSurvey${++calls}"
        post("""{"type":"cordova","callbackId":"$id","service":"MobileSurvey","action":"$action","actionArgs":"$args"}""")
        return answer("'$id'")
    }

    fun post(message: String) {
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message)
    }

    /**
     * Waits for the bridge to evaluate a script holding [expected]; answers come from other threads.
     */
    fun answer(expected: String): String {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && expected in js) return js
            Thread.sleep(10)
        }
        throw AssertionError("no answer with $expected; last: ${shadowOf(webView).lastEvaluatedJavascript}")
    }
}
