package com.garberen.android.model

import org.json.JSONObject
import java.util.Calendar

/** A maintenance request of the resident; messageThreadId is null until staff or the resident write about it. */
class MaintenanceRequest(json: JSONObject) {
    /**
     * id, summary and status are required; a missing one throws and fails the parse.
     */
    val id: String = json.getString("id")
    val summary: String = json.getString("summary")
    val status: String = json.getString("status")
    val category: String? = json.optNullableString("category")
    val imageUrl: String? = json.optNullableString("image_url")
    /**
     * False when the key is missing.
     */
    val residentRequired: Boolean = json.optBoolean("resident_required")
    val residentAvailability: String? = json.optNullableString("resident_availability")
    val createdAt: Calendar? = json.optCalendar("created_at")
    val messageThreadId: String? = json.optNullableString("message_thread_id")
}
