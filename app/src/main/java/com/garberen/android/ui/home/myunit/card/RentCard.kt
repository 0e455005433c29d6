/*
 * Adds a rent card holding exactly one row, showing when the rent is due and how much; the card's
 * button appears only when the caller passes showBtn.
 */
package com.garberen.android.ui.home.myunit.card

import android.widget.LinearLayout
import com.garberen.android.AppResources.Id
import com.garberen.android.model.RentCardData
import com.garberen.canvas.R

object RentCard {

    fun addRent(rentCardData: RentCardData, linearLayout: LinearLayout, showBtn: Boolean, onAddClick: () -> Unit) {
        val card = CardFactory.addCard(
            layout = linearLayout,
            title = R.string.my_unit_card_title_rent,
            onBtnClick = onAddClick,
            showBtn = showBtn,
            showEmptyText = false
        )

        linearLayout.addView(card)

        // The first "$" is a literal dollar sign, so a value of 1200 shows as "$1200"; a null
        // dueAsOf becomes an empty title.
        card.findViewById<LinearLayout>(Id.myUnitCardRowLayout).addView(
            UnitCardRow.addRow(
                linearLayout = card.findViewById(Id.myUnitCardRowLayout),
                title = rentCardData.dueAsOf.orEmpty(),
                subtitle = "$${rentCardData.value}",
                icon = R.drawable.ic_pay,
                showOptions = false
            )
        )
    }
}
