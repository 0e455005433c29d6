/*
 * Declares the Retrofit endpoints for reading an event calendar and for creating or removing an
 * RSVP on an event, relative to the shared base URL. create builds the implementation from the
 * current shared Retrofit instance, so instances made before a reset keep the old configuration.
 */
package com.garberen.android.api.services

import com.google.gson.annotations.SerializedName
import com.garberen.android.api.Api
import com.garberen.android.api.ApiResponse
import com.garberen.android.model.EventCalendar
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The EventsApi allows developers to manage events and RSVPs.
 */
interface EventsApi {

  /**
   * eventCalendar is nullable, so callers must check it even when success is true.
   */
  data class EventCalendarResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("event_calendar") val eventCalendar: EventCalendar?
  )

// ------------------------------------------------------------------------------
//   Index
// ------------------------------------------------------------------------------

  /* GET /event_calendars/:id */
  @GET("event_calendars/{id}")
  fun getEventCalendar(@Path("id") id: String): Call<EventCalendarResponse>

// ------------------------------------------------------------------------------
//   RSVP Management
// ------------------------------------------------------------------------------

  /* POST /events/:id/create_rsvp */
  @FormUrlEncoded
  @POST("events/{id}/create_rsvp")
  fun createRsvp(@Path("id") id: String, @Field("guest_option_id") guestOptionId: String?): Call<ApiResponse>

  /* DELETE /events/:id/destroy_rsvp */
  @DELETE("events/{id}/destroy_rsvp")
  fun destroyRsvp(@Path("id") id: String): Call<ApiResponse>

  companion object {
    fun create(): EventsApi {
      return Api.retrofit().create(EventsApi::class.java)
    }
  }
}
