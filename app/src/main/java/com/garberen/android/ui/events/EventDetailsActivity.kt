/*
 * Loads one event by its event id and calendar id through EventRepository and renders it. Each
 * RSVP or cancel goes back through the repository, and the returned event is rendered again by
 * showEvent. showEvent is the one rendering path, and it rebinds the click listeners each time so
 * they act on the latest event. Errors from any of the three calls show as a toast.
 */
package com.garberen.android.ui.events

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import com.garberen.android.model.Event
import com.garberen.android.model.GuestOption
import com.garberen.android.util.BaseActivity
import com.garberen.android.util.loadImage
import com.garberen.android.util.setVisible
import com.garberen.android.util.showErrorToast
import com.garberen.canvas.R
import kotlinx.android.synthetic.main.activity_event_details.*

/** One event of a calendar, with RSVP (and a guest option when the event offers them) and cancel. */
class EventDetailsActivity : BaseActivity() {

    companion object {
        private const val EXTRA_EVENT_ID = "md.extras.event_id"
        private const val EXTRA_EVENT_CALENDAR_ID = "md.extras.event_calendar_id"

        fun createIntent(context: Context, eventId: String, eventCalendarId: String): Intent =
            Intent(context, EventDetailsActivity::class.java)
                .putExtra(EXTRA_EVENT_ID, eventId)
                .putExtra(EXTRA_EVENT_CALENDAR_ID, eventCalendarId)
    }

    override fun getScreenTitle() = "Event Details"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_details)
        eventDetailsBackButton.setOnClickListener { onBackPressed() }

        // Both ids are read from the extras that createIntent sets.
        EventRepository.loadEvent(intent.getStringExtra(EXTRA_EVENT_ID), intent.getStringExtra(EXTRA_EVENT_CALENDAR_ID),
            ::showEvent, { showErrorToast(it) })
    }

    private fun showEvent(event: Event) {
        eventDetailsName.text = event.name
        eventDetailsImage.loadImage(event.imageUrl)
        eventTimeText.text = event.time
        eventLocationText.text = event.location
        eventDetailsDescriptionText.text = event.description

        // The two groups are opposites: when rsvped is true only cancel shows, and when it is
        // false only RSVP shows.
        eventDetailsRsvpGroup.setVisible(!event.rsvped)
        eventDetailsCancelGroup.setVisible(event.rsvped)
        // A null guestOptions is treated as empty. That hides the guest label and spinner, but an
        // empty adapter is still set.
        val guestOptions = event.guestOptions.orEmpty()
        eventDetailsBringingGuests.setVisible(guestOptions.isNotEmpty())
        eventDetailsGuestOptionsSpinner.setVisible(guestOptions.isNotEmpty())
        eventDetailsGuestOptionsSpinner.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, guestOptions)

        eventDetailsRsvpButton.setOnClickListener {
            // With no options the spinner has no selected item, so selectedItem is null and the
            // RSVP is sent without a guest option.
            val guestOption = eventDetailsGuestOptionsSpinner.selectedItem as GuestOption?
            EventRepository.submitRsvp(event, guestOption, ::showEvent, { showErrorToast(it) })
        }
        eventDetailsCancelButton.setOnClickListener {
            // Cancel also renders the result with showEvent, so a successful cancel switches the
            // view back to the RSVP group.
            EventRepository.cancelRsvp(event, ::showEvent, { showErrorToast(it) })
        }
    }
}
