@file:JvmName("ExactAlarmPermissionPluginKt")

package com.garvaro.rmove.exactalarmpermission

/**
 * Keys read by the JavaScript caller.
 */
const val HAS_PERMISSION_KEY = "hasPermission"

const val GRANTED_KEY = "granted"
