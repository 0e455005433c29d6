/*
 * Shows a list of events as RecyclerView rows with name, location, time and image, and passes a
 * tapped row's event to the callback it was built with.
 */
package com.garberen.android.ui.events

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.garberen.android.model.Event
import com.garberen.android.util.ThrottledClickListener
import com.garberen.android.util.inflateView
import com.garberen.android.util.loadImage
import com.garberen.canvas.R
import kotlinx.android.synthetic.main.row_event.view.*

class EventsAdapter(
    private val onEventClick: (Event) -> Unit
) : RecyclerView.Adapter<EventsAdapter.EventViewHolder>() {

    // The whole list is replaced by setEvents and never changed item by item.
    private var events: List<Event> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        return EventViewHolder(parent.inflateView(R.layout.row_event))
    }

    override fun getItemCount(): Int {
        return events.size
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        val event = events[position]

        holder.itemView.run {
            // A new listener is set on every bind, so a recycled row reports the event now at its
            // position. Taps within 500 ms of the last one are throttled.
            setOnClickListener(object : ThrottledClickListener(500L) {
                override fun onThrottledClick(v: View) {
                    onEventClick(event)
                }
            })

            eventNameText.text = event.name
            eventLocationText.text = event.location
            eventTimeText.text = event.time

            eventImage.loadImage(event.imageUrl)
        }
    }

    fun setEvents(value: List<Event>) {
        events = value
        // There is no diff, so every visible row is bound again.
        notifyDataSetChanged()
    }

    class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
