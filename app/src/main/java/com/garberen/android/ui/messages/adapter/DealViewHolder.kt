/*
 * Fills a message row with a deal's image, company name, category and subtitle, and opens the
 * deal's details screen when the row is tapped. The click listener keeps the item bound at that
 * moment and passes only its id to DealActivity.createIntent.
 */
package com.garberen.android.ui.messages.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import com.garberen.android.model.messagable.DealMessagable
import com.garberen.android.ui.home.deals.DealActivity
import com.garberen.android.util.loadImage
import kotlinx.android.synthetic.main.messagable_deal.view.*

class DealViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(dealMessagable: DealMessagable) {
        itemView.messagableDealImage.loadImage(dealMessagable.imageUrl)
        itemView.messagableDealCompanyText.text = dealMessagable.companyName
        itemView.messagableDealCategory.text = dealMessagable.category
        itemView.messagableDealSubtitleText.text = dealMessagable.subtitle
        itemView.setOnClickListener(DealClickListener(itemView, dealMessagable))
    }

    // Rebuilt on every bind, so taps on a reused row go to the current deal.
    private class DealClickListener(private val itemView: View,
                                    private val messagable: DealMessagable) : View.OnClickListener {
        override fun onClick(view: View) {
            itemView.context.startActivity(DealActivity.createIntent(itemView.context, messagable.id))
        }
    }

}
