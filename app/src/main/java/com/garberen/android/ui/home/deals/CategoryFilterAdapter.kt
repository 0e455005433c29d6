/*
 * Shows a strip of category buttons for filtering deals: one for DealCategory.all() followed by
 * each given category. A tapped button is passed to the wrapped DealsAdapter through setCategory,
 * so the filter state lives there and not here. The same dealsAdapter is assigned as
 * wrappedAdapter and used as the filter target. Colours are resolved once from the context at
 * construction. Each tap resets every button to the default style and then highlights the tapped
 * one.
 */
package com.garberen.android.ui.home.deals

import android.content.Context
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.garberen.android.model.DealCategory
import com.garberen.android.util.SingleViewAdapter
import com.garberen.android.util.childViews
import com.garberen.android.util.inflateView
import com.garberen.canvas.R
import kotlinx.android.synthetic.main.deals_category_filter_header.view.*
import kotlinx.android.synthetic.main.row_deals_category.view.*

class CategoryFilterAdapter(
        private val dealsAdapter: DealsAdapter,
        private val categories: List<DealCategory>,
        context: Context) : SingleViewAdapter() {

    // Colours are read once here, so restyling on each tap never goes back to the resources.
    private val buttonColor = ContextCompat.getColor(context, R.color.colorButton)
    private val whiteColor = ContextCompat.getColor(context, R.color.white)
    private val textButtonColor = ContextCompat.getColor(context, R.color.colorTextButton)
    private val headerColor = ContextCompat.getColor(context, R.color.colorHeader)

    init {
        wrappedAdapter = dealsAdapter
    }

    override fun onCreateSingleViewHolder(parent: ViewGroup, viewType: Int): CategoryFilterHeaderHolder {
        val holder = CategoryFilterHeaderHolder(parent.inflateView(R.layout.deals_category_filter_header))

        holder.itemView.categoriesLayout.removeAllViews()
        // With three fetched categories this builds four buttons, and "all" is always first.
        val allCategories = listOf(DealCategory.all()) + categories
        for (category in allCategories) {
            val categoryView = holder.itemView.categoriesLayout.inflateView(R.layout.row_deals_category)
            holder.itemView.categoriesLayout.addView(categoryView)
            // The listener captures this iteration's category and categoryView, so each button
            // reports its own category.
            categoryView.setOnClickListener {
                dealsAdapter.setCategory(category)

                // The previous selection is not tracked, so every child is reset, the tapped one
                // included, before the tapped one is highlighted.
                holder.itemView.categoriesLayout.childViews().forEach { view ->
                    applyDefaultStyle(view)
                }
                applySelectedStyle(categoryView)
            }
            categoryView.categoryName.text = category.name

            categoryView.categoryIcon.setImageResource(getIconResource(category.icon))
        }
        // Highlights "all" on creation to match DealsAdapter's initial selectedCategory of
        // DealCategory.all().
        holder.itemView.categoriesLayout.childViews().getOrNull(0)?.let { categoryView ->
            applySelectedStyle(categoryView)
        }

        return holder
    }

    private fun applySelectedStyle(view: View) {
        view.setBackgroundColor(buttonColor)
        view.categoryName.setTextColor(textButtonColor)
        // SRC_IN paints the icon's opaque pixels in the colour and keeps its transparency, so the
        // icon's shape stays.
        view.categoryIcon.setColorFilter(textButtonColor, PorterDuff.Mode.SRC_IN)
    }

    private fun applyDefaultStyle(view: View) {
        view.setBackgroundColor(whiteColor)
        view.categoryName.setTextColor(headerColor)
        view.categoryIcon.setColorFilter(headerColor, PorterDuff.Mode.SRC_IN)
    }

    // Matches the exact icon string, and any value not listed, such as "icon-foo", falls back to
    // ic_market.
    private fun getIconResource(icon: String): Int {
        return when (icon) {
            "icon-market" -> R.drawable.ic_market
            "icon-bell" -> R.drawable.ic_bell
            "icon-paw" -> R.drawable.ic_paw
            "icon-pay" -> R.drawable.ic_pay
            "icon-dumbbell" -> R.drawable.ic_dumbbell
            "icon-entertainment" -> R.drawable.ic_entertainment
            "icon-lotus-flower" -> R.drawable.ic_lotus_flower
            "icon-shopping" -> R.drawable.ic_shopping
            "icon-sign-post" -> R.drawable.ic_sign_post
            "icon-dining" -> R.drawable.ic_dining
            else -> R.drawable.ic_market
        }
    }

    class CategoryFilterHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
