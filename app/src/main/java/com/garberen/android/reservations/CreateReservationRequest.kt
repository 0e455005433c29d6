/*
 * Builds a POST to reservations.json whose body nests the space id and start and end times of a
 * Reservation under a "reservation" key. The companion send adapts two lambdas into an ApiHandler,
 * then builds and executes the request in one step, so callers never hold the request object.
 */
package com.garberen.android.reservations

import com.garberen.android.api.ApiRequest
import com.garberen.android.api.ApiRequest.ApiHandler
import com.garberen.android.api.ApiRequest.HttpMethod
import com.garberen.android.model.Reservation
import org.json.JSONObject

class CreateReservationRequest(reservation: Reservation, handler: ApiHandler) : ApiRequest("reservations.json", HttpMethod.POST, handler) {
    init {
        // cachePaths is set to the same path the request posts to.
        cachePaths = arrayOf("reservations.json")

        // Fields go into a nested object rather than straight into params, so the body takes the
        // shape {"reservation": {...}}.
        val reservationJson = JSONObject()
        reservationJson.put("reservable_space_id", reservation.reservableSpaceId)
        // Times are sent as epoch milliseconds in string form, not as formatted dates.
        reservationJson.put("starts_at", reservation.startsAt.timeInMillis.toString())
        reservationJson.put("ends_at", reservation.endsAt.timeInMillis.toString())

        params.put("reservation", reservationJson)
    }

    companion object {
        fun send(
                reservation: Reservation,
                success: (JSONObject) -> Unit,
                failure: (Int?, String?, ApiRequest?, JSONObject?) -> Unit) {
            val request = CreateReservationRequest(reservation, object : ApiHandler {
                override fun onSuccess(jsonResult: JSONObject) {
                    success(jsonResult)
                }

                // All four failure values pass through unchanged, including a possibly null
                // request.
                override fun onFailure(statusCode: Int?, message: String?, request: ApiRequest?, response: JSONObject?) {
                    failure(statusCode, message, request, response)
                }
            })

            request.execute()
        }
    }
}
