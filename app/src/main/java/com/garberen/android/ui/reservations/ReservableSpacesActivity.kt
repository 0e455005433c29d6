/*
 * Lists reservable spaces and rentables in one vertical layout. onCreate finds the layout and then
 * fires two independent requests. Each success callback stores its parsed list and appends one
 * view per item, so the order of the two groups depends on which response arrives first. A tap on
 * a space goes through ReservableSpaceClickListener into the three internal methods here. An
 * overnight reservation is started for a result with request code 100, and a successful result
 * closes this screen as well.
 */
package com.garberen.android.ui.reservations

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import com.garberen.android.api.RetryableResponseHandler
import com.garberen.android.api.requests.RentablesRequest
import com.garberen.android.api.requests.ReservableSpacesRequest
import com.garberen.android.model.Rentable
import com.garberen.android.model.ReservableSpace
import com.garberen.android.Application
import com.garberen.android.ui.home.myunit.HomeActivity
import com.garberen.android.ui.views.ReservableSpaceView
import com.garberen.android.util.ErrorReporter
import com.garberen.android.util.copyToClipboard
import com.garberen.android.util.dialIntent
import com.garberen.android.util.hasTelephony
import com.garberen.android.util.showToast
import com.garberen.canvas.R

import org.json.JSONException
import org.json.JSONObject

class ReservableSpacesActivity: AppCompatActivity() {

    companion object {
        fun createIntent(context: Context) : Intent {
            return Intent(context, ReservableSpacesActivity::class.java)
        }
    }

    /**
     * These lists stay null until their response arrives and serve only as the source for building
     * views.
     */
    private var reservableSpaces: List<ReservableSpace>? = null
    private var rentables: List<Rentable>? = null
    private var spacesLayout: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservable_space)

        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }

        // This must be set before the loads, because each handler receives the layout when it is
        // constructed.
        spacesLayout = findViewById<LinearLayout>(R.id.reservable_spaces_layout)
        loadReservableSpaces()
        loadRentables()
    }

    override fun onResume() {
        super.onResume()
        Application.trackScreenView("Reservable Spaces")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 100 is the code used by startOvernightReservation. Any other code, or a cancelled
        // result, leaves this screen open.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // Finish the activity when OvernightReservationActivity has finished successfully
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the up button is handled here. It starts HomeActivity explicitly and then finishes,
        // rather than just finishing.
        if (item.itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item)
        }

        startActivity(HomeActivity.createIntent(this))
        finish()

        return true
    }

    private fun loadReservableSpaces() {
        ReservableSpacesRequest(object: RetryableResponseHandler(spacesLayout) {
            override fun onSuccess(jsonResult: JSONObject) {
                // Replaces the list with the parsed "reservable_spaces" array, then appends the
                // views.
                reservableSpaces = ReservableSpace.parseList(jsonResult.getJSONArray("reservable_spaces"))
                addReservableSpaceViews()
            }
        }).also {
            it.build()
            it.execute()
        }
    }

    private fun loadRentables() {
        RentablesRequest(object: RetryableResponseHandler(spacesLayout) {
            override fun onSuccess(jsonResult: JSONObject) {
                // A missing or malformed "rentables" array is logged through ErrorReporter and no
                // rentable views are added. The reservable spaces are not affected.
                try {
                    jsonResult.getJSONArray("rentables")
                        .let { Rentable.parseList(it) }
                        .also { rentables = it }
                        .also { addRentableViews() }
                } catch (e: JSONException) {
                    ErrorReporter.logException(e)
                }
            }
        }).also {
            it.execute()
        }
    }

    private fun addReservableSpaceViews() {
        // A null or empty list adds nothing. The click listener goes on the inner relative layout
        // with both arguments set to 500: the first is clickDelay, the second the threshold passed
        // to ThrottledClickListener.
        reservableSpaces
            ?.takeIf { it.isNotEmpty() }
            ?.map { ReservableSpaceView(this, it) }
            ?.forEach {
                // Add the spaces to the layout
                spacesLayout?.addView(it)
                // Add a click listener to the spaces
                it.findViewById<View>(R.id.reservable_space_relative_layout)
                    .setOnClickListener(ReservableSpaceClickListener(500, 500, it, this))
            }
    }

    internal fun startReservation(reservableSpace: ReservableSpace) {
        // Started without a result, so this screen stays open after a regular reservation.
        startActivity(ReservationActivity.createIntent(this, reservableSpace))
    }

    internal fun startOvernightReservation(reservableSpace: ReservableSpace) {
        // The request code 100 links this call to the check in onActivityResult.
        startActivityForResult(
            OvernightReservationActivity.createIntent(this, reservableSpace),
            100
        )
    }

    internal fun dialOrCopyPhone(reservableSpace: ReservableSpace) {
        // A device without telephony cannot dial, so the number is copied to the clipboard and a
        // toast confirms it.
        if (hasTelephony(this)) {
            startActivity(dialIntent(reservableSpace.phone))
        } else {
            copyToClipboard(this, reservableSpace.phone)
            showToast(R.string.phone_number_copied_to_clipboard)
        }
    }

    private fun addRentableViews() {
        // Rentable views get no click listener. They are appended after whatever the layout
        // already holds.
        rentables
            ?.takeIf { it.isNotEmpty() }
            ?.map { RentableView(this, it) }
            ?.forEach { spacesLayout?.addView(it) }
    }
}
