package com.garvaro.mobilesurvey

import org.json.JSONArray
import org.json.JSONObject

/**
 * One phase of the study: its first and last day (yyyymmdd) and what is issued during it.
 */
class Phase(
    val start: Int,
    val stop: Int,
    private val summaryIssuance: Constants.SummaryIssuance,
    private val tripIssuance: Constants.TripIssuance,
    private val summaryProxying: Constants.ProxyIssuance,
    private val proxyDay: Int?
) {
    fun getSummaryIssuance() = summaryIssuance

    fun getTripIssuance() = tripIssuance

    fun getSummaryProxying() = summaryProxying

    fun getProxyDay() = proxyDay

    companion object {

        /**
         * Reads the stored phases, a JSON array of objects with start, stop, summaryIssuance,
         * tripIssuance, summaryProxying and an optional proxyDay. Missing issuances are OFF.
         */
        fun getPhases(json: String): Array<Phase> {
            val array = JSONArray(json)
            return Array(array.length()) { fromJson(array.getJSONObject(it)) }
        }

        private fun fromJson(o: JSONObject) = Phase(
            o.getInt("start"),
            o.getInt("stop"),
            Constants.SummaryIssuance.valueOf(o.optString("summaryIssuance", "OFF")),
            Constants.TripIssuance.valueOf(o.optString("tripIssuance", "OFF")),
            Constants.ProxyIssuance.valueOf(o.optString("summaryProxying", "OFF")),
            if (o.has("proxyDay")) o.getInt("proxyDay") else null
        )
    }
}
