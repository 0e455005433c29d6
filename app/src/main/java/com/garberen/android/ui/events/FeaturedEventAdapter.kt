/*
 * Supplies one featured-event view through SingleViewAdapter, with the regular events adapter set
 * as its wrappedAdapter. The featured event's name, combined time and location, and image are
 * bound once, and a tap passes that event to the given callback.
 */
package com.garberen.android.ui.events

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.garberen.android.model.Event
import com.garberen.android.util.SingleViewAdapter
import com.garberen.android.util.inflateView
import com.garberen.android.util.loadImage
import com.garberen.canvas.R
import kotlinx.android.synthetic.main.row_featured_event.view.*

class FeaturedEventAdapter(
    eventsAdapter: EventsAdapter,
    private val featuredEvent: Event,
    private val onFeaturedEventClick: (Event) -> Unit
) : SingleViewAdapter() {

    init {
        // The wrapped adapter is set during construction, before the activity attaches this
        // adapter to the recycler.
        wrappedAdapter = eventsAdapter
    }

    override fun onCreateSingleViewHolder(parent: ViewGroup, viewType: Int): FeaturedEventViewHolder {
        return FeaturedEventViewHolder(parent.inflateView(R.layout.row_featured_event)).apply {
            itemView.run {
                // Unlike EventsAdapter rows, this click is not throttled.
                setOnClickListener { onFeaturedEventClick(featuredEvent) }
                featuredEventNameText.text = featuredEvent.name
                featuredEventTimeLocationText.text = featuredEvent.timeLocation
                featuredEventImage.loadImage(featuredEvent.imageUrl)
            }
        }
    }

    class FeaturedEventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
