/*
 * Inflates the lease renewal card into the given layout, fills its answer-by line and wires the
 * details button to the caller's callback.
 */
package com.garberen.android.ui.home.myunit.card

import android.widget.LinearLayout
import android.widget.TextView
import com.garberen.android.model.LeaseRenewal
import com.garberen.android.util.inflateView
import com.garberen.canvas.R

object LeaseRenewalCard {

    /** Adds the lease renewal offer with its answer-by date; the details button runs onClick. */
    fun addLeaseRenewal(leaseRenewal: LeaseRenewal, linearLayout: LinearLayout, onClick: () -> Unit) {
        val card = linearLayout.inflateView(R.layout.my_unit_card_lease_renewal)
        linearLayout.addView(card)
        // A null dueBy becomes an empty string inside the formatted text.
        card.findViewById<TextView>(R.id.leaseRenewalDueBy).text =
            card.context.getString(R.string.my_unit_card_due_by, leaseRenewal.dueBy.orEmpty())
        card.findViewById<TextView>(R.id.leaseRenewalDetailsButton).setOnClickListener { onClick() }
    }
}
