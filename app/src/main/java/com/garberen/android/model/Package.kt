/*
 * Parses a front-desk delivery from the server's JSON.
 */
package com.garberen.android.model

import com.garberen.android.util.Util
import org.json.JSONObject
import java.util.Calendar

/** A delivery waiting at the front desk. */
class Package(json: JSONObject) {
    /**
     * getString throws when id, vendor or delivered_on is missing, so each must be present.
     */
    val id: String = json.getString("id")
    val vendor: String = json.getString("vendor")
    val description: String? = json.optNullableString("description")
    val deliveredOn: Calendar = Util.parseCalendarFromDatetimeString(json.getString("delivered_on"))
}
