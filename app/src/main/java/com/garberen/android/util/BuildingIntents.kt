package com.garberen.android.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.garberen.android.model.BuildingTile
import com.garberen.android.ui.events.EventsListActivity
import com.garberen.android.ui.home.myunit.buildingtiles.TileItemsActivity

object BuildingIntents {
    /**
     * The screen a tile opens, or null when there is none to start: a web page opens in a custom
     * tab right here, and a tile with no known destination opens nothing.
     */
    fun intentFor(context: Context, tile: BuildingTile): Intent? = when (tile.destinationType) {
        "event_calendar" -> tile.eventCalendarId?.let { EventsListActivity.createIntent(context, it) }
        "tileset" -> tile.tileset?.let { TileItemsActivity.createIntent(context, it) }
        "web_page" -> {
            tile.url?.let { CustomTabsLauncher.openUrl(it, context) }
            null
        }
        // An installed app is launched; otherwise its store page opens.
        "app" -> tile.androidPackage?.let {
            // getLaunchIntentForPackage returns null for an installed package with no launcher
            // activity, so this branch can also give null.
            if (isPackageInstalled(context, it)) context.packageManager.getLaunchIntentForPackage(it)
            else Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$it"))
        }
        else -> null
    }
}
