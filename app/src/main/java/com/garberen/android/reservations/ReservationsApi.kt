/*
 * Declares a Retrofit endpoint that posts an overnight reservation, a space id plus a list of
 * dates, wrapped under a "reservation" key. createApi builds it from the Retrofit instance given
 * by Api; the call yields a raw ResponseBody that callers must read themselves.
 */
package com.garberen.android.reservations

import com.google.gson.annotations.SerializedName
import com.garberen.android.api.Api
import java.util.Date
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ReservationsApi {
    /**
     * SerializedName fixes the JSON keys regardless of the Kotlin property names.
     */
    data class OvernightReservation(
            @SerializedName("reservable_space_id") val reservableSpaceId: String,
            @SerializedName("dates") val dates: List<Date>
    )
    data class OvernightReservationRequest(
            @SerializedName("reservation") val overnightReservation: OvernightReservation
    )

    @POST("reservations/create_overnight")
    fun createOvernightReservation(@Body request: OvernightReservationRequest): Call<ResponseBody>

    companion object {
        fun createApi(): ReservationsApi {
            return Api.retrofit().create(ReservationsApi::class.java)
        }
    }
}
