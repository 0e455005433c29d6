package com.garberen.android.model

import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/** A rentable of the building, such as a bike locker or a storage unit, with its availability. */
class Rentable(json: JSONObject) {
    /**
     * id and label are required; number is "" when absent.
     */
    val id: String = json.getString("id")
    val label: String = json.getString("label")
    val number: String = json.optString("number")
    /**
     * A missing key or an explicit JSON null gives null.
     */
    val checkedOutAt: Calendar? = json.optCalendar("checked_out_at")

    companion object {
        /** Throws JSONException on a malformed entry. */
        fun parseList(json: JSONArray): List<Rentable> = (0 until json.length()).map { Rentable(json.getJSONObject(it)) }
    }
}
