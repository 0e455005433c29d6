package com.garberen.android.model

import org.json.JSONObject
import java.util.Calendar

/** A guest the resident has announced; checkedInAt is null until the guest arrives. */
class Visitor(json: JSONObject) {
    /**
     * id and name are required and throw when absent.
     */
    val id: String = json.getString("id")
    val name: String = json.getString("name")
    val checkedInAt: Calendar? = json.optCalendar("checked_in_at")
}
