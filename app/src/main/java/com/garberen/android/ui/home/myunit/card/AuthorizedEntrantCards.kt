/*
 * Adds an authorized-entrants card to a layout, with one row per entrant. Each row shows a name
 * and company, a status word and the entry dates. Rows for entrants who have not checked in offer
 * a delete option. That option leads through CardFactory's delete confirmation to a DeleteRequest,
 * whose result is shown as a toast.
 */
package com.garberen.android.ui.home.myunit.card

import android.content.Context
import android.widget.LinearLayout
import android.widget.Toast
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.request.authorizedentrants.DeleteRequest
import com.garberen.android.model.AuthorizedEntrant
import com.garberen.android.util.showToast
import com.garberen.canvas.R
import org.json.JSONObject

object AuthorizedEntrantCards {
    fun addEntrantsCard(
        authorizedEntrants: List<AuthorizedEntrant>,
        linearLayout: LinearLayout,
        onAddClick: () -> Unit
    ) {
        // The empty-text flag is true exactly when the entrant list is empty. The add button calls
        // onAddClick.
        val view = CardFactory.addCard(
            layout = linearLayout,
            onBtnClick = onAddClick,
            showEmptyText = authorizedEntrants.isEmpty(),
            emptyText = R.string.my_unit_card_empty_text_authorized_entrants,
            backgroundResId = R.drawable.card_background_authorized_entrants,
            title = R.string.my_unit_card_title_authorized_entrants
        )

        // The card is attached before its rows are filled. Rows are appended in the order of the
        // list.
        linearLayout.addView(view)

        for (authorizedEntrant in authorizedEntrants) {
            // The title joins the trimmed name and company. The subtitle pairs a status word with
            // entryDates: the word is invited when checkedInAt is null and checked in otherwise.
            // Options show only for entrants with no checkedInAt, so checked-in entrants cannot be
            // deleted here.
            val row = UnitCardRow.addRow(
                linearLayout = view.findViewById(R.id.myUnitCardRowLayout),
                title =
                view.context.getString(
                    R.string.formatted_my_unit_authorized_entrant_name_company,
                    authorizedEntrant.name.trim(),
                    authorizedEntrant.company.trim()
                ),
                subtitle =
                view.context.getString(
                    R.string.formatted_my_unit_authorized_entrant_entry_dates,
                    if (authorizedEntrant.checkedInAt == null)
                        view.context.getString(R.string.my_unit_invited)
                    else
                        view.context.getString(R.string.my_unit_checked_in),
                    authorizedEntrant.entryDates
                ),
                icon = R.drawable.ic_authorized_entrant_small,
                showOptions = authorizedEntrant.checkedInAt == null,
                onOptionsClick = {
                    showDeleteDialog(view.context, authorizedEntrant, it)
                }
            )

            view.findViewById<LinearLayout>(R.id.myUnitCardRowLayout)
                .addView(row)
        }
    }

    /**
     * The request is built at once but executed only inside the lambda given to
     * CardFactory.showDeleteConfirmation. onDeleted is the callback that the row's options click
     * supplies. It runs only after a successful delete. A failure shows a toast and never calls
     * it.
     */
    private fun showDeleteDialog(
        context: Context,
        entrant: AuthorizedEntrant,
        onDeleted: () -> Unit
    ) {
        // This DeleteRequest comes from the authorizedentrants request package, not the general
        // one that GuestCards uses.
        val deleteRequest = DeleteRequest(
            entrant.id,
            object : ApiRequest.ApiHandler {
                override fun onSuccess(jsonResult: JSONObject) {
                    context.showToast(R.string.message_my_unit_authorized_entrant_delete_success, Toast.LENGTH_SHORT)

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
            .showDeleteConfirmation(context, R.string.my_unit_card_dialog_delete_authorized_entrant) {
                deleteRequest.execute()
            }
    }
}
