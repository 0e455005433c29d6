package com.garberen.android.model

import org.json.JSONObject
import java.io.Serializable

/**
 * A missing id or name throws JSONException, which fails the whole User parse.
 */
class Building(json: JSONObject) {
    val id: String = json.getString("id")
    val name: String = json.getString("name")
    /** Blank when the building has no payment portal. */
    val paymentPortalUrl: String = json.optString("payment_portal_url")
    /**
     * A missing building_tiles gives an empty list; any non-object element throws.
     */
    val buildingTiles: List<BuildingTile> = json.parseList("building_tiles", ::BuildingTile)
    /** The FAQ: the tile set the drawer opens. */
    val favoritesTileset: Tileset? = json.optJSONObject("favorites_tileset")?.let(::Tileset)
}

/**
 * A named set of building tiles, shown as a list.
 */
class Tileset(json: JSONObject) : Serializable {
    val id: String = json.getString("id")
    val name: String = json.getString("name")
    val buildingTiles: List<BuildingTile> = json.parseList("building_tiles", ::BuildingTile)
}
