/*
 * Builds reservable-space records from a JSON array, reading every field eagerly in the private
 * constructor. A missing required key makes that constructor throw JSONException at once.
 * parseList wraps each constructor call in its own try, so one faulty entry does not stop the
 * loop, and the result can be shorter than the input.
 */
package com.garberen.android.model

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ReservableSpace private constructor(reservableSpaceJson: JSONObject) : Serializable {

    val id: String = reservableSpaceJson.getString("id")

    val name: String = reservableSpaceJson.getString("name")

    val description: String = reservableSpaceJson.getString("description")

    val startHour: Int = reservableSpaceJson.getInt("start_hour")

    val endHour: Int = reservableSpaceJson.getInt("end_hour")

    val disallowResidentReservations: Boolean = reservableSpaceJson.getBoolean("disallow_resident_reservations")

    val phone: String = reservableSpaceJson.getString("phone")

    val overnightSpace: Boolean = reservableSpaceJson.getBoolean("overnight_space")

    /**
     * optInt and optString fall back to defaults rather than throw when a key is absent, so these
     * fields never reject an entry.
     */
    val maxNights = reservableSpaceJson.optInt("max_nights")

    val checkinHour: String = reservableSpaceJson.optString("checkin_hour")

    val checkoutHour: String = reservableSpaceJson.optString("checkout_hour")

    /**
     * isNull is true for both a missing key and a JSON null, and either case gives null here.
     */
    val maxReservationTime: Double? =
        if (!reservableSpaceJson.isNull("max_reservation_time")) reservableSpaceJson.getDouble(
            "max_reservation_time"
        ) else null

    companion object {

        // Entries that fail to parse are skipped
        fun parseList(reservableSpacesJson: JSONArray): List<ReservableSpace> {
            val reservableSpaceList = mutableListOf<ReservableSpace>()
            for (i in 0 until reservableSpacesJson.length()) {
                try {
                    reservableSpaceList.add(ReservableSpace(reservableSpacesJson.getJSONObject(i)))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return reservableSpaceList
        }
    }
}
