/*
 * Opens a URL in a Custom Tab whose toolbar takes the app's header colour.
 */
package com.garberen.android.util

import android.content.Context
import android.net.Uri
import android.support.customtabs.CustomTabsIntent
import android.support.v4.content.ContextCompat
import com.garberen.canvas.R

object CustomTabsLauncher {
    @JvmStatic
    fun openUrl(url: String, context: Context) {
        CustomTabsIntent.Builder()
            .setToolbarColor(ContextCompat.getColor(context, R.color.colorHeader))
            .build()
            .launchUrl(context, Uri.parse(url))
    }
}
