/*
 * Reads an event card's fields from JSON. id and building_id are required and throw when absent,
 * while the text fields default to empty and imageUrl to null.
 */
package com.garberen.android.model.messagable

import com.garberen.android.model.optNullableString
import org.json.JSONObject

/** An event; buildingId names the event calendar it belongs to. */
class EventMessagable(json: JSONObject) : Messagable {
    val id: String = json.getString("id")
    val buildingId: String = json.getString("building_id")
    val title: String = json.optString("title")
    val time: String = json.optString("time")
    val description: String = json.optString("description")
    val imageUrl: String? = json.optNullableString("image_url")

    override fun type() = "Event"
}
