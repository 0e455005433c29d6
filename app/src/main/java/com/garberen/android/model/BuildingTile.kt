package com.garberen.android.model

import org.json.JSONObject
import java.io.Serializable

/**
 * One entry point into a building feature; which destination it opens is BuildingIntents' business.
 */
class BuildingTile(json: JSONObject) : Serializable {
    /**
     * id and title are required and throw when absent; every other field is optional.
     */
    val id: String = json.getString("id")
    val title: String = json.getString("title")
    val subtitle: String = json.optString("subtitle")
    val imageUrl: String? = json.optNullableString("image_url")
    /** What the tile opens: "event_calendar", "tileset", "web_page" or "app". */
    val destinationType: String? = json.optNullableString("destination_type")
    val eventCalendarId: String? = json.optNullableString("event_calendar_id")
    /**
     * A nested tileset parses its own tiles, so tiles and tilesets nest as deep as the JSON does.
     */
    val tileset: Tileset? = json.optJSONObject("tileset")?.let(::Tileset)
    val url: String? = json.optNullableString("url")
    val androidPackage: String? = json.optNullableString("android_package")
}
