/*
 * Inflates one card row with a title, a subtitle, an optional icon resource and an optional remote
 * image, and returns it for the caller to add. The options button gets a listener that hands the
 * caller's handler a function that removes this row from the given layout. That lets a handler,
 * such as a reservation delete, drop its own row after it acts.
 */
package com.garberen.android.ui.home.myunit.card

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garberen.android.AppResources.Id
import com.garberen.android.util.inflateView
import com.garberen.android.util.loadImage
import com.garberen.android.util.setVisible
import com.garberen.canvas.R

object UnitCardRow {

    fun addRow(
        linearLayout: LinearLayout,
        title: String,
        subtitle: String,
        icon: Int? = null,
        imageUrl: String? = null,
        showOptions: Boolean = true,
        onOptionsClick: ((removeRow: () -> Unit) -> Unit)? = null
    ): View {
        val row = linearLayout.inflateView(R.layout.my_unit_card_row)

        row.findViewById<TextView>(Id.myUnitCardRowTitle).text = title
        row.findViewById<TextView>(Id.myUnitCardRowSubtitle).text = subtitle
        // The icon view is hidden when no resource id is given, and its image is set only when one
        // is.
        row.findViewById<ImageView>(Id.myUnitCardRowIcon).setVisible(icon != null)
        if (icon != null) {
            row.findViewById<ImageView>(Id.myUnitCardRowIcon).setImageResource(icon)
        }

        // A null or blank imageUrl hides the image view and skips loading.
        row.findViewById<ImageView>(Id.myUnitCardRowImage).setVisible(imageUrl.isNullOrBlank().not())
        if (imageUrl.isNullOrBlank().not()) {
            row.findViewById<ImageView>(Id.myUnitCardRowImage).loadImage(imageUrl)
        }

        row.findViewById<ImageButton>(Id.myUnitCardRowOptionsButton).setVisible(showOptions)
        // The listener is attached even when showOptions is false or onOptionsClick is null; with
        // a null handler a click does nothing.
        row.findViewById<ImageButton>(Id.myUnitCardRowOptionsButton).setOnClickListener(
            RemoveRowClickListener(onOptionsClick, linearLayout, row)
        )
        return row
    }

    // Hands the options handler a callback that removes this row from its layout.
    class RemoveRowClickListener(
        private val onOptionsClick: ((removeRow: () -> Unit) -> Unit)?,
        private val layout: LinearLayout,
        private val row: View
    ) : View.OnClickListener {

        /**
         * The row leaves the layout only if the handler calls the function it is given, such as
         * after a successful delete, and not on the click itself.
         */
        override fun onClick(v: View) {
            onOptionsClick?.invoke { layout.removeView(row) }
        }
    }
}
