/*
 * Builds the reservations card, with one row per reservation and one row per checked-out rentable.
 * Only reservation rows get an options handler. ReservationRowAction opens a dialog through
 * showOptions, and ReservationOptionsListener then either opens a calendar edit screen or sends a
 * delete request. The row's removeRow function is passed through each of these steps, so a
 * successful delete can take that row off the card.
 */
package com.garberen.android.ui.home.myunit.card

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.AppResources.Id
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.ApiRequest.ApiHandler
import com.garberen.android.api.reservations.DeleteReservationRequest
import com.garberen.android.model.Reservation
import com.garberen.android.model.UserRentable
import com.garberen.android.util.Util
import com.garberen.android.util.showToast
import com.garberen.canvas.R
import org.json.JSONObject

object ReservationsCard {

    fun addReservations(
        reservations: List<Reservation>,
        userRentables: List<UserRentable>,
        linearLayout: LinearLayout,
        onAddClick: () -> Unit
    ) {
        // The empty text shows only when both lists are empty; a card with rentables but no
        // reservations shows their rows without it.
        val card = CardFactory.addCard(
            layout = linearLayout,
            title = R.string.my_unit_card_title_reservations,
            emptyText = R.string.my_unit_card_empty_text_reservations,
            backgroundResId = R.drawable.card_background_reservations,
            onBtnClick = onAddClick,
            showEmptyText = reservations.isEmpty() && userRentables.isEmpty()
        )

        linearLayout.addView(card)

        for (r in reservations) {
            // Overnight reservations show a start-to-end range, and all others show only the start
            // date.
            val subtitle = if (r.overnight) {
                Util.formatRange(r.startsAt, r.endsAt)
            } else {
                Util.formatDate(r.startsAt)
            }
            // The bound method reference holds this reservation and card, so a later tap on the
            // row's options opens the dialog for the right reservation.
            card.findViewById<LinearLayout>(Id.myUnitCardRowLayout).addView(
                UnitCardRow.addRow(
                    linearLayout = card.findViewById(Id.myUnitCardRowLayout),
                    title = r.reservableSpaceName,
                    subtitle = subtitle,
                    icon = R.drawable.ic_reservations_small,
                    onOptionsClick = ReservationRowAction(r, card)::showReservationOptions
                )
            )
        }

        // Rentable rows hide the options button and pass no handler, so they offer no edit or
        // delete action.
        for (r in userRentables) {
            card.findViewById<LinearLayout>(Id.myUnitCardRowLayout).addView(
                UnitCardRow.addRow(
                    linearLayout = card.findViewById(Id.myUnitCardRowLayout),
                    title = "${r.label} ${r.number}",
                    subtitle = Util.formatCheckedOut(r.checkedOutAt),
                    icon = R.drawable.ic_reservations_small,
                    showOptions = false
                )
            )
        }
    }

    /**
     * Wraps a reservation and a view so that a method matching the row's options callback type can
     * get a Context from the view at click time.
     */
    class ReservationRowAction(private val reservation: Reservation, private val view: View) {

        fun showReservationOptions(removeRow: () -> Unit) {
            showOptions(view.context, reservation, removeRow)
        }
    }

    /**
     * Shows a list dialog titled with the space name, whose chosen item is handled by
     * ReservationOptionsListener.
     */
    private fun showOptions(context: Context, reservation: Reservation, removeRow: () -> Unit) {
        MaterialDialog.Builder(context)
            .title(reservation.reservableSpaceName)
            .items(R.array.my_unit_reservation_options)
            .itemsCallback(ReservationOptionsListener(reservation, context, removeRow))
            .show()
    }

    class ReservationOptionsListener(
        private val reservation: Reservation,
        private val context: Context,
        private val removeRow: () -> Unit
    ) : MaterialDialog.ListCallback {

        /**
         * Position 0 edits and 1 deletes, while other positions are ignored, so this mapping
         * relies on the item order of my_unit_reservation_options.
         */
        override fun onSelection(dialog: MaterialDialog, itemView: View, which: Int, text: CharSequence) {
            when (which) {
                0 -> editCalendarEvent()
                1 -> deleteReservation()
            }
        }

        private fun editCalendarEvent() {
            // Prefills the calendar edit screen with the reservation's start and end in epoch
            // milliseconds and uses the space name as the title.
            val intent = Intent(Intent.ACTION_EDIT)
                .setType("vnd.android.cursor.item/event")
                .putExtra("allDay", false)
                .putExtra("beginTime", reservation.startsAt.timeInMillis)
                .putExtra("endTime", reservation.endsAt.timeInMillis)
                .putExtra("title", reservation.reservableSpaceName)
            ContextCompat.startActivity(context, intent, null)
        }

        private fun deleteReservation() {
            // On success a toast is shown and the row is removed; on failure only a failure toast
            // appears and the row stays on the card.
            DeleteReservationRequest(reservation.id, object : ApiHandler {
                override fun onSuccess(jsonResult: JSONObject) {
                    context.showToast(R.string.message_my_unit_reservation_delete_success, Toast.LENGTH_SHORT)
                    removeRow()
                }

                override fun onFailure(
                    responseCode: Int?,
                    message: String?,
                    failedRequest: ApiRequest,
                    jsonResult: JSONObject?
                ) {
                    context.showToast(R.string.message_delete_action_failure, Toast.LENGTH_SHORT)
                }
            }).execute()
        }
    }
}
