/*
 * Shows a week calendar of one reservable space's bookings and lets the user book a free hour.
 * onCreate reads the space from the intent, then fetches its reservations; only in that callback
 * is the week view inflated, so the month loader always reads a loaded list. The week view pulls
 * events month by month through onMonthChange. Tapping an empty slot opens a time range picker
 * whose button builds a Reservation, checks it against the same list in validateReservation and
 * then sends it.
 */
package com.garberen.android.ui.reservations

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.alamkanak.weekview.DateTimeInterpreter
import com.alamkanak.weekview.MonthLoader
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEvent
import com.garberen.android.AppPreferences
import com.garberen.android.Application
import com.garberen.android.reservations.CreateReservationRequest
import com.garberen.android.reservations.ListReservationsRequest
import com.garberen.android.model.Reservation
import com.garberen.android.model.ReservableSpace
import com.garberen.android.ui.views.TimeRangePickerDialog
import com.garberen.android.util.showErrorToast
import com.garberen.canvas.R
import kotlinx.android.synthetic.main.activity_reservation.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** A weekly calendar view to select reservations for a space. */
class ReservationActivity : AppCompatActivity(), WeekView.EmptyViewClickListener, WeekView.EventClickListener,
		DateTimeInterpreter, MonthLoader.MonthChangeListener {
	/**
	 * Taken once when the activity is created and used as "now" for the month cutoff in
	 * onMonthChange, so that cutoff never moves while the activity lives.
	 */
	private val calendar: Calendar = Calendar.getInstance()

	/**
	 * Replaced by the fetch callback. Both onMonthChange and validateReservation read it, and the
	 * list is not refreshed after a reservation is submitted.
	 */
	private var reservations = listOf<Reservation>()
	/**
	 * Lazy because it needs a context with resources. It scales the HSV value channel by 0.75, so
	 * a header with value 0.8 becomes 0.6, a darker shade of the same hue.
	 */
	private val todayHeaderColor: Int by lazy {
		val baseHeaderColor = ContextCompat.getColor(this, R.color.colorHeader)
		val hsv = FloatArray(3)
		Color.colorToHSV(baseHeaderColor, hsv)
		hsv[2] *= 0.75f
		Color.HSVToColor(hsv)
	}


	private lateinit var reservableSpace: ReservableSpace


	override fun onCreate(bundle: Bundle?) {
		super.onCreate(bundle)
		setContentView(R.layout.activity_reservation)

		supportActionBar?.run {
			setDisplayHomeAsUpEnabled(true)
			setDisplayShowHomeEnabled(true)
		}

		// When the extra is missing the activity finishes before reservableSpace is assigned, and
		// it returns so the lateinit field is never read.
		val extrasSpace = intent.extras?.getSerializable("extra_reservable_space")
		if (extrasSpace == null) {
			finish()
			return
		}
		reservableSpace = extrasSpace as ReservableSpace
		title = reservableSpace.name

		// setUpWeekView runs only after the list arrives, so the calendar never asks for events
		// before they exist.
		ListReservationsRequest.fetchReservations(reservableSpace, parentLayout) { reservations ->
			this.reservations = reservations
			setUpWeekView()
		}
	}

	override fun onResume() {
		super.onResume()
		Application.trackScreenView("Reservable Spaces Calendar")
	}

	private fun setUpWeekView() {
		(getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
				.inflate(R.layout.week_view_layout, parentLayout, true)
		// inflate with attachToRoot true returns the parent layout, so the WeekView has to be
		// looked up by id.
		val weekView = parentLayout.findViewById(R.id.week_view) as WeekView

		weekView.setMonthChangeListener(this)
		weekView.setOnEventClickListener(this)
		weekView.setEmptyViewClickListener(this)
		weekView.setDateTimeInterpreter(this)

		weekView.setXScrollingSpeed(0.7f)
		weekView.goToHour(reservableSpace.startHour.toDouble())
		weekView.setTodayHeaderTextColor(todayHeaderColor)

		showFirstTimeHelp()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return if (item.itemId == android.R.id.home) {
			finish()
			true
		} else
			super.onOptionsItemSelected(item)
	}

	private fun showFirstTimeHelp() {
		// The page is marked visited before the snackbar shows, so the help appears only on the
		// first visit.
		if (!AppPreferences.isPageVisited("ReservationActivity")) {
			AppPreferences.markPageVisited("ReservationActivity")
			Snackbar.make(parentLayout, R.string.reservation_first_time_help, Snackbar.LENGTH_INDEFINITE)
					.setAction(android.R.string.ok, View.OnClickListener { }).show()
		}
	}

	/**
	 * newMonth is compared as newMonth - 1 against Calendar.MONTH, so it counts from 1. If now is
	 * March (MONTH 2), a request for February (newMonth 2) gives 1 < 2 and returns no events.
	 */
	override fun onMonthChange(newYear: Int, newMonth: Int): List<WeekViewEvent> {
		// Months before the current one are not loaded
		if (newYear < calendar.get(Calendar.YEAR)
				|| (newYear == calendar.get(Calendar.YEAR) && newMonth - 1 < calendar.get(Calendar.MONTH)))
			return mutableListOf()
		val grayColor = ContextCompat.getColor(this, R.color.event_gray_background)
		val headerColor = ContextCompat.getColor(this, R.color.colorHeader)
		// Keeps only reservations starting in the requested month. The current user's own bookings
		// take the header color and everyone else's are gray.
		return reservations.mapNotNull { reservation ->
			if (reservation.startsAt[Calendar.YEAR] == newYear && reservation.startsAt[Calendar.MONTH] == newMonth - 1) {
				WeekViewEvent(0, "", reservation.startsAt, reservation.endsAt).apply {
					val startText = SimpleDateFormat("h:mma", Locale.US).format(reservation.startsAt.time).toLowerCase()
					val endText = SimpleDateFormat("h:mma", Locale.US).format(reservation.endsAt.time).toLowerCase()
					name = getString(R.string.formatted_reservation_event_title, startText, endText)
					color = if (reservation.userId == Application.getInstance().currentUser.id)
						headerColor
					else
						grayColor
				}
			} else {
				null
			}
		}.toMutableList()
	}


	override fun onEmptyViewClicked(time: Calendar) {
		time[Calendar.HOUR_OF_DAY].also { hour ->
			if (hour < reservableSpace.startHour || hour >= reservableSpace.endHour + 1) {
				Toast.makeText(this, reservableSpace.name + " is closed at this hour.", Toast.LENGTH_LONG).show()
				return
			}
		}

		// Any earlier "dialog" fragment is removed in the same transaction so that only one picker
		// is shown. The transaction is added to the back stack so Back closes it.
		val ft = fragmentManager.beginTransaction()
		fragmentManager.findFragmentByTag("dialog")?.let { ft.remove(it) }
		ft.addToBackStack(null)

		(time[Calendar.HOUR_OF_DAY]).let { initHour ->
			TimeRangePickerDialog.newInstance(initHour, initHour + 1, reservableSpace.startHour, reservableSpace.endHour + 1).let { dialog ->
				dialog.setButtonText("Reserve")
				dialog.setPositiveClickListener(View.OnClickListener {
					// The tapped Calendar is cloned so it stays unchanged. The clone keeps the
					// tapped day and takes the hour and minute from the picker.
					val eventStartCalendar = (time.clone() as Calendar).apply {
						set(Calendar.HOUR_OF_DAY, dialog.startHour)
						set(Calendar.MINUTE, dialog.startMinute)
					}
					val eventEndCalendar = (time.clone() as Calendar).apply {
						set(Calendar.HOUR_OF_DAY, dialog.endHour)
						set(Calendar.MINUTE, dialog.endMinute)
					}
					val reservation = Reservation(reservableSpace,
							Application.getInstance().currentUser.id,
							eventStartCalendar, eventEndCalendar)

					if (validateReservation(reservation)) {
						CreateReservationRequest.send(reservation, success =  {
							dialog.dismiss()
							Application.showMessage(this, R.string.msg_reservation_submitted)
						}) { _, errorMessage, _, _ ->
							showErrorToast(errorMessage, R.string.error_submitting_reservation)
						}
					}
				})

				dialog.show(ft, "dialog")
			}

		}

	}

	/**
	 * Runs every check instead of stopping at the first failure, so several toasts can appear at
	 * once. Duration is the difference of the two startHour and endHour values, compared against
	 * the space's optional maxReservationTime.
	 */
	private fun validateReservation(reservation: Reservation): Boolean {
		val startTime = reservation.startsAt
		val endTime = reservation.endsAt
		val startHour = reservation.startHour!!
		val endHour = reservation.endHour!!
		val duration = endHour - startHour

		var valid = true

		if (endTime.timeInMillis < startTime.timeInMillis) {
			Toast.makeText(this, "end time is before start time", Toast.LENGTH_SHORT).show()
			valid = false
		}

		if (reservableSpace.maxReservationTime != null && duration > reservableSpace.maxReservationTime!!) {
			Toast.makeText(this, "reservation too long", Toast.LENGTH_SHORT).show()
			valid = false
		}

		if (Calendar.getInstance() > startTime) {
			Toast.makeText(this, "start time is in the past", Toast.LENGTH_SHORT).show()
			valid = false
		}

		// Only reservations starting on the same day count. Any existing booking by the same user
		// that day fails the check.
		reservations.forEach { r ->
			if (r.startsAt[Calendar.YEAR] == startTime[Calendar.YEAR]
					&& r.startsAt[Calendar.MONTH] == startTime[Calendar.MONTH]
					&& r.startsAt[Calendar.DAY_OF_MONTH] == startTime[Calendar.DAY_OF_MONTH])
				if (r.userId == reservation.userId) {
					Toast.makeText(this, "you can't create more than one a day", Toast.LENGTH_SHORT).show()
					valid = false
				} else {
					val otherStart = r.startHour!!
					val otherEnd = r.endHour!!
					// The new range must end by the other's start or begin at or after its end.
					// Against another booking from 10 to 12, a booking from 9 to 10 passes and one
					// from 11 to 13 fails.
					if (!(startHour <= otherStart && endHour <= otherStart || startHour >= otherEnd && endHour >= otherEnd)) {
						Toast.makeText(this, "you cannot overlap other reservations", Toast.LENGTH_SHORT).show()
						valid = false
					}
				}
		}

		return valid
	}

	override fun interpretDate(date: Calendar): String {
		return SimpleDateFormat("E M/d", Locale.US).format(date.time)
	}

	override fun interpretTime(hour: Int): String {
		// Converts to a 12-hour clock with no am/pm marker: 0 becomes "12:00" and 13 becomes
		// "01:00".
		val adjustedHour = if (hour % 12 == 0) 12 else hour % 12
		return String.format(Locale.US, "%02d:00", adjustedHour)
	}

	override fun onEventClick(event: WeekViewEvent, eventRect: RectF) {}

	companion object {

		/**
		 * Builds the intent that starts this activity. The extra key must match the one read in
		 * onCreate, or the activity finishes immediately.
		 */
		fun createIntent(context: Context, reservableSpace: ReservableSpace): Intent {
			val intent = Intent(context, ReservationActivity::class.java)
			intent.putExtra("extra_reservable_space", reservableSpace)
			return intent
		}
	}
}
