/*
 * Fills a message row with an event's name, time, description and image, and opens the event's
 * details screen when the row is tapped. The time string is shown exactly as given, with no
 * formatting here. The listener is replaced on each bind, so it always carries the ids of the
 * event currently in the row.
 */
package com.garberen.android.ui.messages.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import com.garberen.android.model.messagable.EventMessagable
import com.garberen.android.ui.events.EventDetailsActivity
import com.garberen.android.util.loadImage
import kotlinx.android.synthetic.main.messagable_event.view.*

class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(eventMessagable: EventMessagable) {
        itemView.messagableEventNameText.text = eventMessagable.title
        itemView.messagableEventTime.text = eventMessagable.time
        itemView.messagableEventDescription.text = eventMessagable.description
        itemView.messagableEventImage.loadImage(eventMessagable.imageUrl)
        itemView.setOnClickListener(EventClickListener(itemView, eventMessagable))
    }

    private class EventClickListener(private val itemView: View,
                                     private val messagable: EventMessagable) : View.OnClickListener {
        override fun onClick(view: View) {
            // The details screen needs both the event id and its calendar's (the building's) id.
            itemView.context.startActivity(EventDetailsActivity.createIntent(itemView.context, messagable.id, messagable.buildingId))
        }
    }

}
