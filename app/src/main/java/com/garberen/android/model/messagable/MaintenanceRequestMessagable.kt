/*
 * Holds the card data of a maintenance request, built in one of two ways. The JSON constructor
 * reads a thread's JSON, and toMessagable copies a MaintenanceRequest that is already parsed. Both
 * paths fill the same seven values.
 */
package com.garberen.android.model.messagable

import com.garberen.android.model.MaintenanceRequest
import com.garberen.android.model.optNullableString
import org.json.JSONObject

/** A maintenance request as a thread's card. */
class MaintenanceRequestMessagable(
        val requestId: String,
        val imageUrl: String?,
        val status: String,
        val summary: String,
        val category: String?,
        val residentRequired: Boolean,
        val residentAvailability: String?) : Messagable {

    /**
     * Only id is required. A missing resident_required reads as false, status and summary default
     * to empty strings, and the nullable fields become null.
     */
    constructor(json: JSONObject) : this(json.getString("id"), json.optNullableString("image_url"),
            json.optString("status"), json.optString("summary"), json.optNullableString("category"),
            json.optBoolean("resident_required"), json.optNullableString("resident_availability"))

    override fun type() = "MaintenanceRequest"

    companion object {
        /**
         * Copies the request field for field, so the card matches the request the caller already
         * has without parsing again.
         */
        fun toMessagable(request: MaintenanceRequest): Messagable = MaintenanceRequestMessagable(request.id,
                request.imageUrl, request.status, request.summary, request.category,
                request.residentRequired, request.residentAvailability)
    }
}
