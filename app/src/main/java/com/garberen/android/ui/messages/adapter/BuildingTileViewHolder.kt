/*
 * Fills a message-list row with a building tile's image, title and subtitle, and makes the whole
 * row open that tile when tapped. On tap, the click is recorded twice, once through
 * Application.trackEvent and once through the building analytics, before BuildingIntents is asked
 * for an intent to start.
 */
package com.garberen.android.ui.messages.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import com.garberen.android.Application
import com.garberen.android.analytics.Analytics
import com.garberen.android.model.messagable.BuildingTileMessagable
import com.garberen.android.util.BuildingIntents
import com.garberen.android.util.loadImage
import kotlinx.android.synthetic.main.messagable_building_tile.view.*

class BuildingTileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(buildingTileMessagable: BuildingTileMessagable) {
        itemView.messagableBuildingTileImage.loadImage(buildingTileMessagable.imageUrl)
        itemView.messagableBuildingTileTitleText.text = buildingTileMessagable.title
        itemView.messagableBuildingTileSubtitleText.text = buildingTileMessagable.subtitle
        // A new listener replaces the previous one on every bind, so a recycled row always acts on
        // the tile bound to it last.
        itemView.setOnClickListener(BuildingTileClickListener(itemView, buildingTileMessagable))
    }

    // Keeps the row view so a Context is available at tap time; since the listener is set on
    // itemView, the view passed to onClick is that same row.
    private class BuildingTileClickListener(private val itemView: View,
                                            private val messagable: BuildingTileMessagable) : View.OnClickListener {
        override fun onClick(view: View) {
            val tile = messagable.tile
            Application.trackEvent("Building Tile", "View", tile.id)
            Analytics.BuildingAnalytics.trackTileClick(tile)
            val intent = BuildingIntents.intentFor(itemView.context, tile)
            // intentFor may return null, in which case the tap is tracked but nothing is
            // launched.
            if (intent != null) {
                itemView.context.startActivity(intent)
            }
        }
    }

}
