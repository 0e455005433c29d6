package com.garberen.android.model.messagable

import org.json.JSONObject
import java.io.Serializable

/** What a thread is about, shown as the card above its messages. */
interface Messagable : Serializable {
    /** "Document", "CommunityPost", "Event", "MaintenanceRequest", "Deal", "BuildingTile" or "Survey". */
    fun type(): String
}

/** The messagable of a thread's JSON; null for a thread about nothing, or about a type without a card. */
internal fun parseMessagable(type: String?, json: JSONObject?): Messagable? = if (json == null) null else when (type) {
    "Document" -> DocumentMessagable(json)
    "CommunityPost" -> CommunityPost(json)
    "Event" -> EventMessagable(json)
    "MaintenanceRequest" -> MaintenanceRequestMessagable(json)
    "Deal" -> DealMessagable(json)
    "BuildingTile" -> BuildingTileMessagable(json)
    "Survey" -> SurveyMessagable(json)
    else -> null
}
