/*
 * Fetches the reservations of one reservable space with a GET to reservations.json, sending the
 * space id as a parameter. fetchReservations builds a RetryableResponseHandler around the View
 * passed as retrySnackbarTarget and turns the response's "reservations" array into Reservation
 * objects before calling success.
 */
package com.garberen.android.reservations

import android.view.View
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.ApiRequest.ApiHandler
import com.garberen.android.api.ApiRequest.HttpMethod
import com.garberen.android.api.RetryableResponseHandler
import com.garberen.android.model.ReservableSpace
import com.garberen.android.model.Reservation
import org.json.JSONObject

class ListReservationsRequest(reservableSpace: ReservableSpace,
                              handler: ApiHandler) : ApiRequest("reservations.json", HttpMethod.GET, 0, handler) {
    init {
        params.put("reservable_space_id", reservableSpace.id)
    }

    companion object {
        fun fetchReservations(
                reservableSpace: ReservableSpace,
                retrySnackbarTarget: View,
                success: (List<Reservation>) -> Unit) {
            // onFailure is not overridden, so failures are left to RetryableResponseHandler.
            val request = ListReservationsRequest(reservableSpace, object : RetryableResponseHandler(retrySnackbarTarget) {
                override fun onSuccess(jsonResult: JSONObject) {
                    val reservationsJsonArray = jsonResult.getJSONArray("reservations")
                    // The list keeps the array's order; an empty array still calls success, with
                    // an empty list.
                    success((0 until reservationsJsonArray.length()).map {
                        Reservation(reservationsJsonArray.getJSONObject(it))
                    })
                }
            })

            // retryOnFailure is called on the request before execute.
            request.retryOnFailure().execute()
        }
    }
}
