package com.garberen.android.model

import org.json.JSONObject
import java.util.Calendar

/** A rentable, such as a parking space or a storage locker, that the resident holds. */
class UserRentable(json: JSONObject) {
    /**
     * id and label are required; a missing one throws.
     */
    val id: String = json.getString("id")
    val label: String = json.getString("label")
    val number: String = json.optString("number")
    /**
     * A missing key or an explicit JSON null gives null.
     */
    val checkedOutAt: Calendar? = json.optCalendar("checked_out_at")
}
