package com.garberen.android.ui.home.myunit.card

import android.widget.LinearLayout
import android.widget.TextView
import com.garberen.android.model.MoveInReport
import com.garberen.android.util.inflateView
import com.garberen.canvas.R

object MoveInReportCard {

    /** Adds the move-in report with its due date; the button runs onStart. */
    fun addMoveInReport(moveInReport: MoveInReport, linearLayout: LinearLayout, onStart: () -> Unit) {
        // The card is attached before its fields are filled in. A null dueBy shows as an empty
        // string.
        val card = linearLayout.inflateView(R.layout.my_unit_card_move_in_report)
        linearLayout.addView(card)
        card.findViewById<TextView>(R.id.moveInReportDueBy).text =
            card.context.getString(R.string.my_unit_card_due_by, moveInReport.dueBy.orEmpty())
        card.findViewById<TextView>(R.id.moveInReportStartButton).apply {
            // A finished report shows the view label and an unfinished one the start label. Both
            // run the same onStart.
            setText(if (moveInReport.isComplete) R.string.move_in_report_card_view else R.string.move_in_report_card_start)
            setOnClickListener { onStart() }
        }
    }
}
