package com.garberen.android.util

import android.app.Activity
import android.content.pm.PackageManager
import android.support.annotation.StringRes
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.widget.Toast

class PermissionHelper {

    /**
     * True when every permission is already granted. Otherwise it asks for the missing ones (the
     * answer arrives in the activity's onRequestPermissionsResult with requestCode), first showing
     * the rationale when the user has turned the request down before, and gives false.
     */
    fun requestPermissionsIfNeeded(activity: Activity, permissions: Array<String>, @StringRes rationale: Int,
                                   requestCode: Int): Boolean {
        // Only permissions not yet granted are requested, so granted ones are never asked for
        // again.
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            return true
        }
        // One toast is shown however many missing permissions want a rationale.
        if (missing.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show()
        }
        // The dialog answers later, so false is returned even when the user goes on to grant
        // everything.
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        return false
    }
}
