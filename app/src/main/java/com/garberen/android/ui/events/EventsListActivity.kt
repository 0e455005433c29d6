/*
 * Lists the events of one calendar, whose id comes from an intent extra. The calendar is loaded
 * through EventRepository. The screen shows an empty-state text when there are no events and wraps
 * the list adapter in FeaturedEventAdapter when the calendar's featured event is found. Tapping an
 * event opens its details screen, and destroying this screen clears the repository cache.
 */
package com.garberen.android.ui.events

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garberen.android.model.Event
import com.garberen.android.util.BaseActivity
import com.garberen.android.util.ErrorReporter
import com.garberen.android.util.setVisible
import com.garberen.android.util.showErrorToast
import com.garberen.canvas.R
import kotlinx.android.synthetic.main.activity_events_list.*

class EventsListActivity : BaseActivity() {

    companion object IntentFactory {
        fun createIntent(context: Context, eventCalendarId: String): Intent {
            val intent = Intent(context, EventsListActivity::class.java)
            // This key must match the one read in onCreate.
            intent.putExtra("md.extras.event_calendar_id", eventCalendarId)
            return intent
        }
    }

    override fun getScreenTitle() = "Events List"

    private lateinit var eventCalendarId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events_list)

        // If the extra is missing or not a String, the screen logs the problem and finishes. The
        // return skips toolbar setup and loading.
        eventCalendarId = intent?.extras?.get("md.extras.event_calendar_id") as? String
            ?: run {
                ErrorReporter.logMessage("${javaClass.simpleName} started with invalid or missing extra md.extras.event_calendar_id")
                finish()
                return
            }

        basicToolbar.setTitle(R.string.events_list_title)
        basicToolbar.setNavigationOnClickListener { onBackPressed() }

        EventRepository.loadEventCalendar(eventCalendarId, { eventCalendar ->
            noEventsText.setVisible(eventCalendar.events.none())

            // The featured event, if present, is shown above the regular list
            val featuredEvent = eventCalendar.events.firstOrNull { it.id == eventCalendar.featuredEventId }
            // The regular list gets every event, so the featured event also appears among them.
            val eventsAdapter = EventsAdapter(::onEventClick).apply { setEvents(eventCalendar.events) }

            eventsRecycler.adapter = if (featuredEvent == null) eventsAdapter else {
                FeaturedEventAdapter(eventsAdapter, featuredEvent, ::onEventClick)
            }
        }, { showErrorToast(it) })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cached calendars and local RSVP overrides are dropped here, so the next visit fetches
        // the calendar again.
        EventRepository.clearCache()
    }

    private fun onEventClick(event: Event) {
        // Both ids are passed so the details screen can find the event in the same cached
        // calendar.
        startActivity(EventDetailsActivity.createIntent(this, event.id, eventCalendarId))
    }
}
