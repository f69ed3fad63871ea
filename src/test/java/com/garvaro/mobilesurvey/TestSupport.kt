/*
 * Helpers shared by the Robolectric tests: resetting the app's singletons, writing preference
 * values, and reading today's date in the yyyymmdd form the app uses.
 */
package com.garvaro.mobilesurvey

import android.content.Context
import androidx.core.content.edit
import org.robolectric.RuntimeEnvironment

/**
 * Each Robolectric test gets a new application; the app's singletons are cleared so none keeps
 * the previous test's context or database.
 */
fun freshApp(): Context {
    // Clearing the static singleton field makes the next getInstance or getDatabase call build a
    // new object on the current application.
    for (owner in listOf(DB::class.java, TripRecorder::class.java)) {
        owner.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }
    // The reference count is reset along with TripRecorder's singleton, so a count left by an
    // earlier test cannot affect releasing the instance.
    TripRecorder::class.java.getDeclaredField("singletonRefCount").apply { isAccessible = true }.setInt(null, 0)
    for (owner in listOf(TripDatabase::class.java, SpuriousStartDatabase::class.java, GeofenceStore::class.java, SurveyDatabaseManager::class.java)) {
        val holder = owner.getDeclaredField("Companion").get(null)
        val create = owner.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
        SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(holder, null)
        // Replaces the holder's creator with one that calls the class's Context constructor
        // reflectively, made accessible, and always passes the application context.
        SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
            .set(holder, { context: Context -> create.newInstance(context.applicationContext) })
    }
    return RuntimeEnvironment.getApplication()
}

/**
 * Writes with commit = true so the values are stored before the call returns; a value of any type
 * other than String, Int, Long or Boolean is skipped without error.
 */
fun Context.settings(vararg values: Pair<String, Any>) = getSharedPreferences("rsg.ms.17", 0).edit(commit = true) {
    for ((key, value) in values) when (value) {
        is String -> putString(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Boolean -> putBoolean(key, value)
    }
}

fun today() = Time.getYyyyMmDd(Time.getSystemSeconds(), Time.getTzOffsetSeconds())
