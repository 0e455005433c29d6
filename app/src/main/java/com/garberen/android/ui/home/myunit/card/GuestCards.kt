/*
 * Adds a guests card to a layout, with one row per visitor that shows the visitor's name and
 * check-in time or invited status. Visitors who have not checked in get a delete option. That
 * option leads through CardFactory's delete confirmation to a DeleteRequest, which reports its
 * result as a toast.
 */
package com.garberen.android.ui.home.myunit.card

import android.content.Context
import android.widget.LinearLayout
import android.widget.Toast
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.request.DeleteRequest
import com.garberen.android.model.Visitor
import com.garberen.android.util.DateFormatter
import com.garberen.android.util.showToast
import com.garberen.canvas.R
import org.json.JSONObject

object GuestCards {
    fun addGuestsCard(
        visitors: List<Visitor>,
        linearLayout: LinearLayout,
        onAddClick: () -> Unit
    ) {
        // The title is passed by position and the rest by name. The empty-text flag is true only
        // when there are no visitors.
        val view = CardFactory.addCard(
            linearLayout,
            R.string.my_unit_card_title_guests,
            emptyText = R.string.my_unit_card_empty_text_guests,
            backgroundResId = R.drawable.card_background_guests,
            onBtnClick = onAddClick,
            showEmptyText = visitors.isEmpty()
        )

        // The card is attached first, and its rows are appended in visitor order.
        linearLayout.addView(view)

        for (visitor in visitors) {
            // The subtitle is the formatted check-in time when checkedInAt is set and the invited
            // label otherwise. A visitor who has checked in gets no options, so only pending
            // invites can be deleted.
            val row = UnitCardRow.addRow(
                view.findViewById(R.id.myUnitCardRowLayout),
                visitor.name,
                visitor.checkedInAt?.let { DateFormatter.formatDateTime(it) } ?: run {
                    view.context.getString(R.string.my_unit_invited)
                },
                R.drawable.ic_guests_small,
                showOptions = visitor.checkedInAt == null,
                onOptionsClick = {
                    showDeleteDialog(view.context, visitor, it)
                }
            )

            view.findViewById<LinearLayout>(R.id.myUnitCardRowLayout)
                .addView(row)
        }
    }

    /**
     * The request is built at once but runs only from the confirmation lambda. The row's callback,
     * onDeleted, is called only on success. A failure shows a toast and never calls it.
     */
    private fun showDeleteDialog(
        context: Context,
        visitor: Visitor,
        onDeleted: () -> Unit
    ) {
        val deleteRequest = DeleteRequest(
            visitor.id,
            object : ApiRequest.ApiHandler {
                override fun onSuccess(jsonResult: JSONObject) {
                    context.showToast(R.string.message_my_unit_visitor_delete_success, Toast.LENGTH_SHORT)

                    onDeleted()
                }

                override fun onFailure(
                    code: Int?,
                    message: String?,
                    failedRequest: ApiRequest,
                    response: JSONObject?
                ) {
                    context.showToast(R.string.message_delete_action_failure, Toast.LENGTH_SHORT)
                }
            }
        )

        CardFactory
            .showDeleteConfirmation(context, R.string.my_unit_card_dialog_delete_guest) {
                deleteRequest.execute()
            }
    }
}
