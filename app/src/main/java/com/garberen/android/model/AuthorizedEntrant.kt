package com.garberen.android.model

import org.json.JSONObject
import java.util.Calendar

/** Someone allowed into the unit, such as a cleaner, on the given dates. */
class AuthorizedEntrant(json: JSONObject) {
    val id: String = json.getString("id")
    val name: String = json.getString("name")
    /**
     * company and entryDates are "" when absent, never null.
     */
    val company: String = json.optString("company")
    val entryDates: String = json.optString("entry_dates")
    /**
     * A missing key or an explicit JSON null gives null.
     */
    val checkedInAt: Calendar? = json.optCalendar("checked_in_at")
}
