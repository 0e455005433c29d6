package com.garberen.android.model.messagable

import com.garberen.android.model.BuildingTile
import org.json.JSONObject

class BuildingTileMessagable(json: JSONObject) : Messagable {
    val building = BuildingTile(json)
    val imageUrl = building.imageUrl
    val title = building.title
    val subtitle = building.subtitle

    override fun type() = "BuildingTile"
}
