package com.garberen.android.ui.reservations

import android.annotation.SuppressLint
import android.content.Context
import android.widget.RelativeLayout
import android.widget.TextView
import com.garberen.android.model.Rentable
import com.garberen.android.util.Util
import com.garberen.canvas.R

/** A rentable's label, number and availability, built in code like ReservableSpaceView. */
@SuppressLint("ViewConstructor")
class RentableView(context: Context, rentable: Rentable) : RelativeLayout(context) {
    /**
     * The label and number are joined by a space. For example, label "Locker" and number 4 give
     * "Locker 4".
     */
    init {
        inflate(context, R.layout.rentable_view_layout, this)
        findViewById<TextView>(R.id.rentableText).text = "${rentable.label} ${rentable.number}"
        findViewById<TextView>(R.id.rentableAvailability).text = Util.formatCheckedOut(rentable.checkedOutAt)
    }
}
