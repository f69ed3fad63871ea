/*
 * Decides whether to prompt a registered participant to record. It stays silent when the
 * participant is unregistered or the trip collection start is unknown. Before collection time, it
 * shows the prepare prompt unless PrepareForStudyService is running. Afterwards, while the stored
 * study end is unset or not yet passed, it shows the not-tracking prompt unless BreadCrumbs is
 * running.
 */
package com.garvaro.mobilesurvey

import android.content.Context
import com.garvaro.mobilesurvey.extensions.getAppPreferences
import com.garvaro.mobilesurvey.extensions.isBeforeTripCollectionTime
import com.garvaro.mobilesurvey.extensions.isParticipantRegistered
import com.garvaro.mobilesurvey.extensions.isServiceRunning
import com.garvaro.mobilesurvey.extensions.setupAppEntrypoint
import com.garvaro.mobilesurvey.notification.starttracking.NotTrackingNotification
import com.garvaro.mobilesurvey.notification.starttracking.PrepareForStudyNotification
import com.garvaro.mobilesurvey.prepareforstudy.PrepareForStudyService

/**
 * Prompts a registered participant who should be recording and isn't: to prepare before trip
 * collection time, to start recording during the study.
 */
class NotificationEnabler(longDistanceMode: Boolean, private val context: Context) {

    fun checkAndNotify() {
        val prefs = context.getAppPreferences()
        if (!prefs.isParticipantRegistered()) return
        val beforeCollection = try {
            prefs.isBeforeTripCollectionTime()
        } catch (unknownStart: IllegalStateException) {
            return
        }
        // -1 means no study end is stored.
        val studyStop = prefs.getLong("rsg.ms.35", -1)
        context.setupAppEntrypoint()
        if (beforeCollection) {
            if (!context.isServiceRunning(PrepareForStudyService::class.java)) {
                PrepareForStudyNotification.build(context).show(context)
            }
        } else if ((studyStop == -1L || Time.getSystemSeconds() <= studyStop) && !context.isServiceRunning(BreadCrumbs::class.java)) {
            NotTrackingNotification.build(context).show(context)
        }
    }
}
