/*
 * Looks up this app's own version name from the package manager, giving an empty string when the
 * package reports none.
 */
package com.garvaro.mobilesurvey

import android.content.Context

object AppInfo {

    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
