/*
 * Keeps event calendars in memory by id and fetches a missing one through the events API,
 * reporting each outcome through success and failure callbacks. loadEvent goes through
 * loadEventCalendar and then lays the RSVP state recorded on this device over the cached event.
 * submitRsvp and cancelRsvp write to rsvpStatus only after the server accepts the change, so later
 * loadEvent calls show it without fetching the calendar again. clearCache empties both maps
 * together.
 */
package com.garberen.android.ui.events

import android.content.Context
import com.garberen.android.Application
import com.garberen.android.api.ApiResponse
import com.garberen.android.api.services.EventsApi
import com.garberen.android.api.services.EventsApi.EventCalendarResponse
import com.garberen.android.model.Event
import com.garberen.android.model.EventCalendar
import com.garberen.android.model.GuestOption
import com.garberen.android.util.parseErrorMessage
import com.garberen.canvas.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object EventRepository {
    private val context: Context by lazy { Application.getInstance().applicationContext }

    private val eventsApi: EventsApi by lazy { EventsApi.create() }

    /**
     * Holds calendars by calendar id. An entry is written only after a fetch succeeds, and entries
     * are removed only by clearCache.
     */
    private val eventCalendars = mutableMapOf<String, EventCalendar>()

    // RSVP changes made locally take precedence over the cached calendar data
    private val rsvpStatus = mutableMapOf<String, Boolean>()

    fun loadEventCalendar(eventCalendarId: String, success: (EventCalendar) -> Unit, failure: (String) -> Unit) {
        // On a cache hit, success runs before this method returns. On a miss, a callback runs
        // later from the enqueued request.
        eventCalendars[eventCalendarId]?.let { return success(it) }

        eventsApi.getEventCalendar(eventCalendarId).enqueue(object : Callback<EventCalendarResponse> {
            override fun onResponse(call: Call<EventCalendarResponse>, response: Response<EventCalendarResponse>) {
                // A null here covers both error responses and bodies without a calendar. Neither
                // case is cached, so the next call tries the request again.
                val eventCalendar = response.body()?.eventCalendar
                if (eventCalendar == null) {
                    // The server's own message is shown if one can be read, otherwise the generic
                    // network text.
                    failure(response.parseErrorMessage() ?: context.getString(R.string.network_error_message))
                    return
                }
                eventCalendars[eventCalendarId] = eventCalendar
                success(eventCalendar)
            }

            override fun onFailure(call: Call<EventCalendarResponse>, t: Throwable) {
                // Transport failures all map to the generic message, and the throwable is dropped.
                failure(context.getString(R.string.network_error_message))
            }
        })
    }

    fun loadEvent(eventId: String, eventCalendarId: String, success: (Event) -> Unit, failure: (String) -> Unit) {
        loadEventCalendar(eventCalendarId, { eventCalendar ->
            val event = eventCalendar.events.firstOrNull { it.id == eventId }
            if (event == null) failure(context.getString(R.string.events_error_event_does_not_exist)) else {
                // The local override wins over the cached flag. For example, a cached event with
                // rsvped=false becomes rsvped=true after a successful submitRsvp, while the cached
                // calendar itself is left unchanged.
                success(event.copy(rsvped = rsvpStatus[event.id] ?: event.rsvped))
            }
        }, failure)
    }

    fun submitRsvp(event: Event, guestOption: GuestOption?, success: (Event) -> Unit, failure: (String) -> Unit) {
        // If no guest option is chosen, a null id is sent.
        eventsApi.createRsvp(event.id, guestOption?.id).enqueue(object : Callback<ApiResponse> {
            override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                if (!response.isSuccessful) {
                    failure(response.parseErrorMessage() ?: context.getString(R.string.network_error_message))
                    return
                }
                // This runs only after a successful response. A failed request leaves any earlier
                // override in place.
                rsvpStatus[event.id] = true
                success(event.copy(rsvped = true))
            }

            override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                failure(context.getString(R.string.network_error_message))
            }
        })
    }

    fun cancelRsvp(event: Event, success: (Event) -> Unit, failure: (String) -> Unit) {
        eventsApi.destroyRsvp(event.id).enqueue(object : Callback<ApiResponse> {
            override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                if (!response.isSuccessful) {
                    failure(response.parseErrorMessage() ?: context.getString(R.string.network_error_message))
                    return
                }
                rsvpStatus[event.id] = false
                success(event.copy(rsvped = false))
            }

            override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                failure(context.getString(R.string.network_error_message))
            }
        })
    }

    fun clearCache() {
        eventCalendars.clear()
        rsvpStatus.clear()
    }
}
