/*
 * Checks whether a package is installed by asking the package manager for its info.
 */
package com.garberen.android.util

import android.content.Context
import android.content.pm.PackageManager

fun isPackageInstalled(context: Context, packageId: String): Boolean {
    try {
        context.packageManager.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES)
    }
    catch (e: PackageManager.NameNotFoundException) {
        return false
    }
    return true
}
