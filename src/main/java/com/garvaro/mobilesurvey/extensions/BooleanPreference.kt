package com.garvaro.mobilesurvey.extensions

import android.content.SharedPreferences
import androidx.core.content.edit
import kotlin.reflect.KProperty

/**
 * Delegate for [Boolean] preferences.
 * [preferences] is the [SharedPreferences] used by this preference.
 * [defaultValue] will be returned if there is no value saved to the preferences.
 * [key] is an optional parameter to override the default (delegated property name) key in preferences.
 */
class BooleanPreference(private val preferences: SharedPreferences, private val defaultValue: Boolean, private val key: String? = null) {

    /**
     * Reads under [key] when given, else the property name, so renaming the property moves the
     * value to a new key unless [key] is set.
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>) = preferences
        .getBoolean(key ?: property.name, defaultValue)

    /**
     * The KTX edit helper applies the change asynchronously.
     */
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) = preferences
        .edit { putBoolean(key ?: property.name, value) }
}
