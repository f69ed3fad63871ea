/*
 * Resolves a Capacitor plugin call with a JS object built from the given key-value pairs.
 */
@file:JvmName("ExtensionFunctionsKt")

package com.garvaro.rmove

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

fun PluginCall.resolveWith(vararg properties: Pair<String, Any?>) {
    val jsObject = JSObject()
    properties.forEach { jsObject.put(it.first, it.second) }
    resolve(jsObject)
}
