package com.garberen.android.model

import org.json.JSONObject

/** A finished maintenance request that the resident is asked to rate. */
class MaintenanceReview(json: JSONObject) {
    val id: String = json.getString("id")
    /**
     * Both default to "" when absent; only id is required.
     */
    val maintenanceRequestId: String = json.optString("maintenance_request_id")
    val summary: String = json.optString("summary")
}
