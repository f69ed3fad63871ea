@file:JvmName("StartTrackingWorkerKt")

package com.garvaro.mobilesurvey.worker

/**
 * Used as both the unique work name and the tag.
 */
internal const val TAG = "START_BREADCRUMBS_WORKER_TAG"
