/*
 * Handles a click on a building tile by recording it with two analytics trackers and then opening
 * the screen that the tile maps to.
 */
package com.garberen.android.util

import android.content.Context
import android.view.View
import com.garberen.android.Application
import com.garberen.android.analytics.Analytics
import com.garberen.android.model.BuildingTile

class BuildingTileClickListener(private val context: Context,
                                private val buildingTile: BuildingTile) : View.OnClickListener {
    override fun onClick(v: View) {
        Application.trackEvent("Building Tile", "View", buildingTile.title)
        Analytics.BuildingAnalytics.trackTileClick(buildingTile)
        // intentFor can return null, and in that case the click is still tracked but nothing is
        // launched.
        BuildingIntents.intentFor(context, buildingTile)?.let { intent ->
            context.startActivity(intent)
        }
    }
}
