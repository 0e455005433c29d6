/*
 * Builds the maintenance card with CardFactory, attaches it and fills its row layout with one row
 * per request through UnitCardRow. The card's add button runs onAddClick, and each row's click
 * runs onRequestClick with that row's request.
 */
package com.garberen.android.ui.home.myunit.card

import android.widget.LinearLayout
import com.garberen.android.model.MaintenanceRequest
import com.garberen.canvas.R

object MaintenanceRequestCard {

    /** One row per request, with its photo if it has one; tapping a row runs onRequestClick. */
    fun addMaintenanceRequests(
        requests: List<MaintenanceRequest>,
        linearLayout: LinearLayout,
        onAddClick: () -> Unit,
        onRequestClick: (MaintenanceRequest) -> Unit
    ) {
        // The empty text shows only when there are no requests. The add button always shows,
        // because showBtn defaults to true and onAddClick is never null.
        val card = CardFactory.addCard(
            layout = linearLayout,
            title = R.string.my_unit_card_title_maintenance,
            emptyText = R.string.my_unit_card_empty_text_maintenance,
            backgroundResId = R.drawable.card_background_maintenance,
            onBtnClick = onAddClick,
            showEmptyText = requests.isEmpty()
        )
        // addCard returns the card unattached, so it is added here before the rows.
        linearLayout.addView(card)

        val rows = card.findViewById<LinearLayout>(R.id.myUnitCardRowLayout)
        for (request in requests) {
            // Status is capitalized for display, so "open" becomes "Open".
            val row = UnitCardRow.addRow(
                linearLayout = rows,
                title = request.summary,
                subtitle = request.status.capitalize(),
                icon = R.drawable.ic_maintenance,
                imageUrl = request.imageUrl,
                showOptions = false
            )
            row.setOnClickListener { onRequestClick(request) }
            // Each row goes into the card's row layout, not into linearLayout.
            rows.addView(row)
        }
    }
}
