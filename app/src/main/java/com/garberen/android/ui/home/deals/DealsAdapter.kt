/*
 * Lists deals narrowed to the selected category. setDeals and setCategory each replace one piece
 * of state and call notifyDataSetChanged. Every count and bind recomputes the filtered list from
 * both pieces.
 */
package com.garberen.android.ui.home.deals

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.garberen.android.model.Deal
import com.garberen.android.model.DealCategory
import com.garberen.android.util.inflateView
import com.garberen.android.util.loadImage
import com.garberen.canvas.R
import kotlinx.android.synthetic.main.row_deals.view.*

class DealsAdapter(
        private val onDealClick: (Deal) -> Unit) : RecyclerView.Adapter<DealsAdapter.DealViewHolder>() {

    // The count and onBindViewHolder both call getFilteredDeals, so positions always index the
    // same filtered list.
    override fun getItemCount(): Int = getFilteredDeals().size

    private var deals: List<Deal> = emptyList()
    private var selectedCategory: DealCategory = DealCategory.all()

    fun setDeals(value: List<Deal>) {
        this.deals = value
        notifyDataSetChanged()
    }

    fun setCategory(category: DealCategory) {
        this.selectedCategory = category
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DealViewHolder {
        return DealViewHolder(parent.inflateView(R.layout.row_deals))
    }

    override fun onBindViewHolder(holder: DealViewHolder, position: Int) {
        val deal = getFilteredDeals()[position]

        // The listener is set again on every bind, so a recycled row reports the deal now at its
        // position.
        holder.itemView.setOnClickListener {
            onDealClick(deal)
        }
        holder.itemView.dealBackground.loadImage(deal.imageUrl)
        holder.itemView.dealCategory.text = deal.category
        holder.itemView.dealCompany.text = deal.company
        holder.itemView.dealSubtitle.text = deal.subtitle
    }

    fun getFilteredDeals(): List<Deal> {
        // With "all" selected, every deal passes. Otherwise a deal's category string must equal
        // the selected name exactly: "Dining" matches only deals whose category is "Dining".
        return deals.filter { selectedCategory == DealCategory.all() || it.category == selectedCategory.name }
    }

    class DealViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
