/*
 * Uploads queued trip, daily and proxy surveys from the local survey database to a server as
 * URL-encoded form POSTs, and dequeues each one the server accepts. sendSurveys runs on the IO
 * dispatcher. It refreshes the key-renaming tables, stops if SenderManager reports sending
 * inactive, caches the app version, loads the server URL and activation code into shared fields,
 * and then calls sendUnsent. For each survey type, sendUnsent builds a form body with getData
 * using that type's renaming and removal rules, and passes it to upload for a type-specific path.
 * getData and upload read the shared fields with non-null assertions, so sendSurveys must set them
 * before sendUnsent runs.
 */
package com.garvaro.mobilesurvey

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SurveySender {

    const val TAG = "SurveySender"
    /**
     * Looked up only while still null, so it is kept across calls. It is added to every request
     * body as appVersion.
     */
    private var versionName: String? = null
    /**
     * Read again on every sendSurveys call and used as the prefix of every upload URL.
     */
    private var serverUrl: String? = null
    private var activationCode: String? = null
    /**
     * Filled by mapSurveyKeys, and maps stored key names to the names sent to the server.
     */
    private val TRIP_SURVEY_REPLACEMENTS: MutableMap<String, String> = HashMap()
    /**
     * Stored keys that are left out of the body. Trip surveys also drop "verified".
     */
    private val TRIP_SURVEY_REMOVALS: List<String> = listOf("queued", "hideFromUi", "verified")
    private val DAILY_SURVEY_REPLACEMENTS: MutableMap<String, String> = HashMap()
    private val DAILY_SURVEY_REMOVALS: List<String> = listOf("queued", "hideFromUi")
    private val PROXY_SURVEY_REPLACEMENTS: MutableMap<String, String> = HashMap()
    private val PROXY_SURVEY_REMOVALS: List<String> = listOf("queued", "hideFromUi")

    suspend fun sendSurveys(context: Context) {
        withContext(Dispatchers.IO) {
            Log.d(TAG, "sendSurveys() starts")
            // Writing the same keys again leaves the maps with the same six, four and four
            // entries, so this is repeated on every call.
            mapSurveyKeys()
            if (!SenderManager.sendActive(context)) {
                Logger.log(context, "SurveySender not sending; send expired")
                return@withContext
            }
            Logger.log(context, "SurveySender on", true)
            if (versionName == null)
                versionName = AppInfo.getVersionName(context)
            serverUrl = SenderManager.getServerUrl(context)
            // Without a server URL nothing is uploaded, but the closing log lines still run.
            if (serverUrl != null) {
                activationCode = SenderManager.getActivationCode(context)

                // the activation code is a credential, so only its presence is logged
                val maskedCode = activationCode?.let { "****" }
                val message = String.format(
                    "SurveySender on w/ '%s', '%s'", serverUrl, maskedCode)
                Logger.log(context, message, true)

                Log.d(TAG, "about to call sendUnsent() with serverUrl $serverUrl activationCode $maskedCode")
                sendUnsent(context)
            }
            Log.d(TAG, "sendSurveys() ends")
            Logger.log(context, "SS off")
        }
    }

    private fun getData(
        survey: Map<String, String>,
        keyReplacements: Map<String, String>,
        keyRemovals: List<String>): String {
            val data = StringBuilder()
            // A mutable input map is written into directly, so the caller's map gains
            // activationCode and appVersion. Any other map is copied into a HashMap first.
            val surveyMap: MutableMap<String, String> =
                if (survey is MutableMap<String, String>) survey else HashMap(survey)
            // Both assertions throw unless sendSurveys has already set these fields.
            surveyMap["activationCode"] = activationCode!!
            surveyMap["appVersion"] = versionName!!
            for ((itemKey, itemValue) in surveyMap) {
                var key = itemKey
                var value = itemValue
                // Removal is checked against the stored key, before renaming, so removal lists use
                // stored names.
                if (keyRemovals.indexOf(key) > -1) continue
                if(keyReplacements.containsKey(key)) {
                    key = keyReplacements[key]!!
                }
                // A checkbox key is sent only when its value is "1". For example, "_CB_mode_bus"
                // loses its four-character prefix, splits on "_" into "mode" and "bus", and is
                // sent as mode=bus. Any segments after the second are ignored.
                if (key.startsWith("_CB_")) {
                    if (value != "1") continue
                    val comboKV = key.substring(4).split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    key = comboKV[0]
                    value = comboKV[1]
                }
                // '&' goes only between pairs. For example, a=1 and b="x y" become "a=1&b=x+y".
                // Pair order follows map iteration.
                if(data.isNotEmpty())
                    data.append('&')
                try {
                    data.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"))
                } catch (e: UnsupportedEncodingException) {
                    // this can't really happen, if it does just don't append data
                }
            }
        return data.toString()
    }

    private fun getTripSurveyData(survey: Map<String, String>): String {
        return getData(survey, TRIP_SURVEY_REPLACEMENTS, TRIP_SURVEY_REMOVALS)
    }

    private fun getDailySurveyData(survey: Map<String, String>): String {
        return getData(survey, DAILY_SURVEY_REPLACEMENTS, DAILY_SURVEY_REMOVALS)
    }

    private fun getProxySurveyData(survey: Map<String, String>): String {
        return getData(survey, PROXY_SURVEY_REPLACEMENTS, PROXY_SURVEY_REMOVALS)
    }

    /**
     * Locks on the SurveySender object, so overlapping calls run one at a time.
     */
    @Synchronized
    internal fun sendUnsent(context: Context) {
        Log.d(TAG, "sendUnsent() starts")
        val db = SurveyDatabaseManager.getInstance(context)
            ?: run {
                Logger.log(context, "SurveySender no db", true)
                return
            }
        // A survey is dequeued only when upload returns true, so failed ones stay queued for the
        // next run. Its stored "id" must be present and numeric, or toLong throws.
        for (bundle in db.tripSurveys) {
            if (upload(context, getTripSurveyData(bundle), "/upload_trip_survey")) {
                db.dequeueTripSurvey(bundle["id"]!!.toLong())
            }
        }
        for (bundle in db.dailySurveys) {
            if (upload(context, getDailySurveyData(bundle), "/upload_daily_survey")) {
                db.dequeueDailySurvey(bundle["id"]!!.toLong())
            }
        }
        for (bundle in db.proxySurveys) {
            if (upload(context, getProxySurveyData(bundle), "/upload_proxy_survey")) {
                db.dequeueProxySurvey(bundle["id"]!!.toLong())
            }
        }
        Log.d(TAG, "sendUnsent() ends")
    }

    private fun upload(
        context: Context,
        data: String,
        path: String): Boolean {
        var success = false
        var writer: BufferedWriter? = null
        try {
            val url = URL(serverUrl!! + path)
            val connection = url.openConnection() as HttpURLConnection

            // The fixed length counts characters while the body is written as UTF-8. Every key and
            // value is URL-encoded, so the body is ASCII and the two counts match.
            connection.apply {
                doInput = true
                doOutput = true
                useCaches = false
                requestMethod = "POST"
                setRequestProperty("Connection", "close")
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // we know the length of data, we'll cause less memory churn by setting that now
                setFixedLengthStreamingMode(data.length)
            }

            writer = BufferedWriter(OutputStreamWriter(connection.outputStream, "UTF-8"))
            writer.write(data)
            writer.flush()

            // Reading the response code sends the request and waits for the reply.
            val responseCode = connection.responseCode
            if (HttpURLConnection.HTTP_OK == responseCode) {
                var reader: BufferedReader? = null
                try {
                    reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readLine()
                    Logger.log(context, "SurveySender Survey sent, got '$response'")
                    // Success needs both HTTP 200 and a first response line of exactly "ok" or
                    // "unk". Anything else returns false and logs the status code.
                    if ("ok" == response || "unk" == response) {
                        Logger.log(context, "SurveySender Survey sent")
                        success = true
                    }
                } finally {
                    reader?.close()
                }
            }
            if (!success) {
                Logger.log(context, "SurveySender Survey send fail w/ $responseCode")
            }
        } catch (e: IOException) {
            // An IOException is logged and upload returns false, so the survey stays queued. Other
            // exceptions are not caught here.
            val message = e.message
                ?: ("SurveySender ioException uploading data " + e.javaClass.simpleName)
            Logger.log(context, message)
        } finally {
            try {
                // A failure while closing is logged but does not change the returned result.
                writer?.close()
            } catch (e: IOException) {
                val message = e.message
                    ?: ("SurveySender ioException in upload finally " + e.javaClass.simpleName)
                Logger.log(context, message, true)
            }
        }
        return success
    }

    /**
     * Gives trip surveys six renames, and daily and proxy surveys four each. Only trip surveys
     * rename tripId and clonedId.
     */
    internal fun mapSurveyKeys() {
        TRIP_SURVEY_REPLACEMENTS["id"] = "deviceSurveyId"
        TRIP_SURVEY_REPLACEMENTS["tripId"] = "deviceTripId"
        TRIP_SURVEY_REPLACEMENTS["clonedId"] = "deviceClonedSurveyId"
        TRIP_SURVEY_REPLACEMENTS["deleteFlag"] = "delete"
        TRIP_SURVEY_REPLACEMENTS["takerPersonId"] = "takerPersonIdx"
        TRIP_SURVEY_REPLACEMENTS["subjectPersonId"] = "subjectPersonIdx"

        DAILY_SURVEY_REPLACEMENTS["id"] = "deviceSurveyId"
        DAILY_SURVEY_REPLACEMENTS["deleteFlag"] = "delete"
        DAILY_SURVEY_REPLACEMENTS["takerPersonId"] = "takerPersonIdx"
        DAILY_SURVEY_REPLACEMENTS["subjectPersonId"] = "subjectPersonIdx"

        PROXY_SURVEY_REPLACEMENTS["id"] = "deviceSurveyId"
        PROXY_SURVEY_REPLACEMENTS["deleteFlag"] = "delete"
        PROXY_SURVEY_REPLACEMENTS["takerPersonId"] = "takerPersonIdx"
        PROXY_SURVEY_REPLACEMENTS["subjectPersonId"] = "subjectPersonIdx"
    }
}
