package com.garberen.android.model

/** An event of a building's event calendar (Gson). */
data class Event(
    val id: String,
    val name: String,
    val time: String?,
    val location: String?,
    val timeLocation: String?,
    val description: String?,
    val imageUrl: String?,
    val rsvped: Boolean,
    val guestOptions: List<GuestOption>?
)

/**
 * A plain class, so two calendars with equal fields are not equal; Event, a data class, compares
 * by value.
 */
class EventCalendar(val id: String, val featuredEventId: String?, val events: List<Event>)

/** How many guests come along to an event; the spinner shows its name. */
class GuestOption(val id: String, val name: String) {
    override fun toString() = name
}
