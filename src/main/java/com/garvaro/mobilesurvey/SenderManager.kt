package com.garvaro.mobilesurvey

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * What the upload needs from the study settings, and the start of an upload.
 */
object SenderManager {

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private fun settings(context: Context) = context.getSharedPreferences("rsg.ms.17", 0)

    /**
     * Sending ends once the study's stored end time has passed.
     */
    fun sendActive(context: Context): Boolean {
        val stopTime = settings(context).getLong("rsg.ms.35", -1)
        return stopTime == -1L || Time.getSystemSeconds() <= stopTime
    }

    fun getServerUrl(context: Context): String? = settings(context).getString("rsg.ms.30", null)

    fun getActivationCode(context: Context): String? = settings(context).getString("rsg.ms.16", null)

    /**
     * Sends the queued surveys off the main thread.
     */
    fun sendAll(context: Context): Job {
        val appContext = context.applicationContext
        return scope.launch { SurveySender.sendSurveys(appContext) }
    }
}
