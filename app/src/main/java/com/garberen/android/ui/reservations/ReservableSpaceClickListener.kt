/*
 * Handles throttled clicks on one reservable-space row. Each click reads the row's space and hands
 * it to the activity for a phone contact, an overnight booking or a regular booking.
 */
package com.garberen.android.ui.reservations

import android.view.View

import com.garberen.android.ui.views.ReservableSpaceView
import com.garberen.android.util.ThrottledClickListener

class ReservableSpaceClickListener(

    private val clickDelay: Long,
    throttleThreshold: Long,
    private val reservableSpaceView: ReservableSpaceView,
    private val activity: ReservableSpacesActivity

) : ThrottledClickListener(throttleThreshold) {

    override fun onThrottledClick(v: View) {
        reservableSpaceView.getReservableSpace().let {
            when {
                // This is checked first, so a space that is both disallowed and overnight goes to
                // the phone path.
                it.disallowResidentReservations ->
                    activity.dialOrCopyPhone(it)
                it.overnightSpace ->
                    activity.startOvernightReservation(it)
                else -> activity.startReservation(it)
            }
        }
    }
}
