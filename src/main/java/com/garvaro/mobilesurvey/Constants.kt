/*
 * Holds the app's user-facing texts and the issuance modes that phases use. The texts come from a
 * JSON asset, stored as a map from each top-level key to its value. Call setTranslationsIfNeeded
 * before reading translations; it loads only while the map is still empty.
 */
package com.garvaro.mobilesurvey

import android.content.Context
import org.json.JSONObject

object Constants {

    private const val TRANSLATIONS_FILE = "translations.json"

    /**
     * The user-facing texts by key, loaded from the translations file in the app's assets.
     */
    var translations: Map<String, Any> = emptyMap()
        private set

    fun setTranslations(context: Context) {
        val json = JSONObject(context.assets.open(TRANSLATIONS_FILE).bufferedReader().use { it.readText() })
        translations = json.keys().asSequence().associateWith { json.get(it) }
    }

    fun setTranslationsIfNeeded(context: Context) {
        if (translations.isEmpty()) setTranslations(context)
    }

    enum class SummaryIssuance { OFF, TRIPS, EVERYDAY }

    enum class TripIssuance { OFF, ON }

    enum class ProxyIssuance { OFF, ONCE, EVERYDAY }
}
