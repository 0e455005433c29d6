/*
 * Builds the packages card and adds it to the given layout. It then fills the card's row container
 * with one row per package. Each row shows the vendor as its title and the formatted delivery date
 * as its subtitle, followed by the description when there is one.
 */
package com.garberen.android.ui.home.myunit.card

import android.widget.LinearLayout
import com.garberen.android.AppResources.Id
import com.garberen.android.model.Package
import com.garberen.android.util.Util
import com.garberen.canvas.R

object PackagesCard {

    fun addPackages(packages: List<Package>, linearLayout: LinearLayout) {
        // The empty text is requested only for an empty list, and in that case the loop below adds
        // no rows.
        val card = CardFactory.addCard(
            layout = linearLayout,
            title = R.string.my_unit_card_title_packages,
            emptyText = R.string.my_unit_card_empty_text_packages,
            backgroundResId = R.drawable.card_background_packages,
            showBtn = false,
            showEmptyText = packages.isEmpty()
        )

        linearLayout.addView(card)

        for (p in packages) {
            var subtitle: String = Util.formatDate(p.deliveredOn)
            // A null or blank description leaves the subtitle as just the date; a description
            // "Box" gives "<date> - Box".
            subtitle += if (p.description.isNullOrBlank().not()) " - ${p.description}" else ""

            card.findViewById<LinearLayout>(Id.myUnitCardRowLayout).addView(
                UnitCardRow.addRow(
                    linearLayout = card.findViewById(Id.myUnitCardRowLayout),
                    title = p.vendor,
                    subtitle = subtitle,
                    icon = R.drawable.ic_package,
                    showOptions = false
                )
            )
        }
    }
}
