/*
 * Parses the JSON as a BuildingTile and exposes its image, title and subtitle for a thread's card.
 */
package com.garberen.android.model.messagable

import com.garberen.android.model.BuildingTile
import org.json.JSONObject

class BuildingTileMessagable(json: JSONObject) : Messagable {
    val tile = BuildingTile(json)
    val imageUrl = tile.imageUrl
    val title = tile.title
    val subtitle = tile.subtitle

    override fun type() = "BuildingTile"
}
