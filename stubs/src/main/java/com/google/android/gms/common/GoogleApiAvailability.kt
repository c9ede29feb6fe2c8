/*
 * Stand-in for Google Play services (a host program not on these machines; its sign-in is not
 * rebuilt), the members this app calls. Play services counts as installed when its package is on
 * the device.
 */
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.IntentSender
import android.content.pm.PackageManager

class ConnectionResult(val errorCode: Int) {
    fun hasResolution() = false

    @Throws(IntentSender.SendIntentException::class)
    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        throw IntentSender.SendIntentException("No resolution for error $errorCode")
    }

    companion object {
        const val SUCCESS = 0
        const val SERVICE_MISSING = 1
    }
}

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        context.packageManager.getPackageInfo(PACKAGE, 0)
        ConnectionResult.SUCCESS
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }

    /** A dialog that tells of the error; none for SUCCESS. */
    @JvmOverloads
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int, cancelListener: DialogInterface.OnCancelListener? = null): Dialog? =
        if (errorCode == ConnectionResult.SUCCESS) null
        else AlertDialog.Builder(activity).setMessage("Google Play services is not available (error $errorCode).")
            .setOnCancelListener(cancelListener).create()

    companion object {
        const val PACKAGE = "com.google.android.gms"
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }
}
