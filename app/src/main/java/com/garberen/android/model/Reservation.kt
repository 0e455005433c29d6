/*
 * Models a reservation of a space, built in one of two ways: locally from a ReservableSpace and
 * chosen start and end Calendars, or from server JSON whose datetime strings are parsed by Util.
 * startHour and endHour turn those Calendars into half-hour numbers. parseList builds reservations
 * from a JSON array and returns them ordered by start.
 */
package com.garberen.android.model

import com.garberen.android.util.Util
import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

class Reservation {

    val id: String?
    val userId: String
    val reservableSpaceId: String
    val reservableSpaceName: String
    val overnight: Boolean
    val startsAt: Calendar
    val endsAt: Calendar

    val startHour: Double?
        get() {
            val startHour = startsAt[Calendar.HOUR_OF_DAY]
            val startMinute = startsAt[Calendar.MINUTE]
            // Any nonzero minute counts as half an hour: 9:00 gives 9.0, while 9:15 and 9:45 both
            // give 9.5.
            return startHour.toDouble() + if (startMinute == 0) 0.0 else 0.5
        }

    val endHour: Double?
        get() {
            val endHour = endsAt[Calendar.HOUR_OF_DAY]
            val endMinute = endsAt[Calendar.MINUTE]
            return endHour.toDouble() + if (endMinute == 0) 0.0 else 0.5
        }

    constructor(reservableSpace: ReservableSpace, userId: String, startsAt: Calendar, endsAt: Calendar) {
        this.userId = userId
        this.startsAt = startsAt
        this.endsAt = endsAt
        // id stays null for reservations built here; only the JSON constructor sets it.
        id = null
        reservableSpaceId = reservableSpace.id
        reservableSpaceName = reservableSpace.name
        overnight = reservableSpace.overnightSpace
    }

    constructor(reservationJson: JSONObject) {
        id = reservationJson.getString("id")
        userId = reservationJson.getString("user_id")
        reservableSpaceId = reservationJson.getString("reservable_space_id")
        reservableSpaceName = reservationJson.getString("reservable_space_name")
        // Unlike the required keys, which throw JSONException when missing, overnight falls back
        // to false when absent.
        overnight = reservationJson.optBoolean("overnight", false)
        startsAt = Util.parseCalendarFromDatetimeString(reservationJson.getString("starts_at"))

        endsAt = Util.parseCalendarFromDatetimeString(reservationJson.getString("ends_at"))
    }

    companion object {

        // Returns the reservations sorted by start time
        @JvmStatic
        fun parseList(reservationsJson: JSONArray): List<Reservation> {
            val reservationsList = mutableListOf<Reservation>()
            for (i in 0 until reservationsJson.length()) {
                // There is no try here, so one malformed entry throws and aborts the whole parse.
                reservationsList.add(Reservation(reservationsJson.getJSONObject(i)))
            }
            return reservationsList.sortedWith(ReservationStartComparator())
        }

        private class ReservationStartComparator : Comparator<Reservation> {
            override fun compare(lhs: Reservation, rhs: Reservation): Int {
                // Calendar.compareTo compares the instants in milliseconds, so the time zones of
                // the two Calendars do not change the order.
                return lhs.startsAt.compareTo(rhs.startsAt)
            }
        }
    }
}
