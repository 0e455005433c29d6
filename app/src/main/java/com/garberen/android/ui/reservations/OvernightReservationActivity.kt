/*
 * Lets the user book overnight stays in one ReservableSpace, received as an intent extra, by
 * picking a first night and a checkout day, then posting every night in that range to
 * ReservationsApi. Existing reservations are fetched once on create; when they arrive, both date
 * pickers are rebuilt so other bookings are highlighted and the user's own days are disabled.
 * Choosing a start date rebuilds the end picker and limits its checkout days to the space's night
 * limit or the next reservation's start. endDate always holds the last night, while the end field
 * and end picker show the day after it.
 */
package com.garberen.android.ui.reservations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garberen.android.AppResources
import com.garberen.android.Application
import com.garberen.android.api.MessageResponse
import com.garberen.android.model.Reservation
import com.garberen.android.model.ReservableSpace
import com.garberen.android.reservations.ListReservationsRequest
import com.garberen.android.reservations.ReservationsApi
import com.garberen.android.util.daysBetween
import com.garberen.android.util.daysBetweenInclusive
import com.garberen.android.util.isSameDay
import com.garberen.android.util.showToast
import com.garberen.canvas.R
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class OvernightReservationActivity : AppCompatActivity() {

    private val parentLayout: ViewGroup by lazy {
        findViewById<ViewGroup>(R.id.overnightReservationCoordinatorLayout)
    }

    private val reservationsApi: ReservationsApi by lazy {
        ReservationsApi.createApi()
    }

    /**
     * Assigned in onCreate from the intent extra before any picker or request code runs; if the
     * extra is missing the activity finishes instead.
     */
    private lateinit var reservableSpace: ReservableSpace

    private lateinit var startDatePickerDialog: DatePickerDialog
    private lateinit var endDatePickerDialog: DatePickerDialog

    /**
     * Both stay null until chosen or restored; endDate is the last night stayed, not the checkout
     * day, so the two are equal for a one-night stay.
     */
    private var startDate: Calendar? = null
    private var endDate: Calendar? = null

    /**
     * Click gates for the two pickers: a false value makes taps do nothing, and the end picker
     * stays closed until setStartDate has run at least once.
     */
    private var startPickerEnabled: Boolean = false
    private var endPickerEnabled: Boolean = false

    /**
     * Empty until ListReservationsRequest delivers results, so the first pass of setupDatePickers
     * highlights and disables nothing.
     */
    private var reservations: List<Reservation> = emptyList()

    private val startDateSetListener = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            // getInstance starts at the current moment, so only the date changes and the picked
            // day keeps the present time of day; monthOfYear is zero-based, as Calendar expects.
            val selectedDate = Calendar.getInstance()
            selectedDate.set(year, monthOfYear, dayOfMonth)

            setStartDate(selectedDate)
        }
    }

    private val endDateSetListener = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            val selectedDate = Calendar.getInstance()
            selectedDate.set(year, monthOfYear, dayOfMonth)

            setEndDate(selectedDate)
        }
    }

    /**
     * Posted 500 ms after a picker opens to accept taps again.
     */
    private val startPickerRunnable: Runnable = object : Runnable {
        override fun run() { startPickerEnabled = true }
    }
    private val endPickerRunnable: Runnable = object : Runnable {
        override fun run() { endPickerEnabled = true }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_overnight_reservation)


        val reservableSpaceExtra: Serializable? = intent.extras?.getSerializable(EXTRA_RESERVABLE_SPACE)

        if(reservableSpaceExtra == null){
            finish()
            return
        }else{
            this.reservableSpace = reservableSpaceExtra as ReservableSpace
        }

        findViewById<Toolbar>(AppResources.Id.overnightReservationToolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        findViewById<Toolbar>(AppResources.Id.overnightReservationToolbar)
            .inflateMenu(R.menu.activity_overnight_reservation)

        findViewById<Toolbar>(AppResources.Id.overnightReservationToolbar)
            .setOnMenuItemClickListener {
                submitReservation()
                true
            }

        findViewById<Toolbar>(AppResources.Id.overnightReservationToolbar).title = reservableSpace.name
        findViewById<TextView>(AppResources.Id.checkinHourText).text = reservableSpace.checkinHour
        findViewById<TextView>(AppResources.Id.checkoutHourText).text = reservableSpace.checkoutHour


        setupDatePickers()
        loadReservations()

        if (savedInstanceState != null) {
            // Long.MIN_VALUE is the saved marker for "no date", written by onSaveInstanceState, so
            // only real timestamps are restored.
            val startDateInMillis = savedInstanceState.getLong(STATE_KEY_START_DATE, Long.MIN_VALUE)
            val endDateInMillis = savedInstanceState.getLong(STATE_KEY_END_DATE, Long.MIN_VALUE)

            if (startDateInMillis > Long.MIN_VALUE) {
                startDate = Calendar.getInstance()
                startDate?.time = Date(startDateInMillis)
                updateStartDateText()
            }

            if (endDateInMillis > Long.MIN_VALUE) {
                endDate = Calendar.getInstance()
                endDate?.time = Date(endDateInMillis)
                updateEndDateText()
            }
        }
        // Booking needs both dates; on a fresh start neither is set, so the menu item begins
        // disabled.
        setBookMenuItemEnabled(startDate != null && endDate != null)
    }

    /**
     * Builds both picker dialogs and binds the field and icon taps; it runs again after
     * reservations load, replacing the earlier dialogs and listeners.
     */
    private fun setupDatePickers(){
        val minDate = Calendar.getInstance()
        val year = minDate.get(Calendar.YEAR)
        val month = minDate.get(Calendar.MONTH)
        val day = minDate.get(Calendar.DAY_OF_MONTH)

        var maxDate = Calendar.getInstance()
        maxDate.add(Calendar.YEAR, 1)

        val accentColor = ContextCompat.getColor(this, R.color.colorHeader)

        startDatePickerDialog = DatePickerDialog.newInstance(startDateSetListener, year, month, day)
        startDatePickerDialog.setTitle(getString(R.string.overnight_reservation_dialog_title_start_date))
        startDatePickerDialog.version = DatePickerDialog.Version.VERSION_2
        startDatePickerDialog.setThemeDark(true)
        // The start picker allows today through one year ahead; the end picker gets no such bounds
        // here.
        startDatePickerDialog.minDate = minDate
        startDatePickerDialog.maxDate = maxDate
        startDatePickerDialog.accentColor = accentColor

        // Debounces taps so the dialog is not shown twice
        val startDateRunnableClickListener = object : View.OnClickListener{
            override fun onClick(view: View){
                if(!startPickerEnabled){ return }

                startPickerEnabled = false
                // The flag is cleared before show, so a second tap within 500 ms returns early
                // rather than showing the dialog twice.
                view.postDelayed(startPickerRunnable, 500)
                startDatePickerDialog.show(fragmentManager, "StartDatePicker")
            }
        }

        findViewById<TextInputEditText>(AppResources.Id.startDateInput)
            .setOnClickListener(startDateRunnableClickListener)

        findViewById<ImageView>(AppResources.Id.startDateCalendarIcon)
            .setOnClickListener(startDateRunnableClickListener)

        endDatePickerDialog = DatePickerDialog.newInstance(endDateSetListener, year, month, day)
        endDatePickerDialog.setTitle(getString(R.string.overnight_reservation_dialog_title_end_date))
        endDatePickerDialog.version = DatePickerDialog.Version.VERSION_2
        endDatePickerDialog.setThemeDark(true)
        endDatePickerDialog.accentColor = accentColor

        val endDateRunnableClickListener = object : View.OnClickListener{
            override fun onClick(view: View){
                if(!endPickerEnabled){ return }

                endPickerEnabled = false
                view.postDelayed(endPickerRunnable, 500)
                endDatePickerDialog.show(fragmentManager, "EndDatePicker")
            }
        }

        findViewById<TextInputEditText>(AppResources.Id.endDateInput)
            .setOnClickListener(endDateRunnableClickListener)

        findViewById<ImageView>(AppResources.Id.endDateCalendarIcon)
            .setOnClickListener(endDateRunnableClickListener)

        val user = Application.getInstance().getCurrentUser()
        // Every reservation's days are highlighted on the start picker, whoever made the booking.
        val days = reservations
            .flatMap { it.startsAt.daysBetween(it.endsAt) }
            .toTypedArray()

        startDatePickerDialog.setHighlightedDays(days)

        // Only the current user's own reservation days are disabled, on both pickers.
        val disabledDays = reservations
            .filter { it.userId == user.id }
            .flatMap { it.startsAt.daysBetween(it.endsAt) }
            .toTypedArray()

        startDatePickerDialog.setDisabledDays(disabledDays)
        endDatePickerDialog.setDisabledDays(disabledDays)

        // Opens the start picker only after its dialog exists; endPickerEnabled is left as it is.
        startPickerEnabled = true
    }

    /**
     * Recreates the end dialog from scratch so that setStartDate can apply new limits to a fresh
     * instance; unlike setupDatePickers, the user's own days here include the end day as well.
     */
    private fun setupEndDatePicker(){
        val minDate = Calendar.getInstance()
        val year = minDate.get(Calendar.YEAR)
        val month = minDate.get(Calendar.MONTH)
        val day = minDate.get(Calendar.DAY_OF_MONTH)

        var maxDate = Calendar.getInstance()
        maxDate.add(Calendar.YEAR, 1)

        val accentColor = ContextCompat.getColor(this, R.color.colorHeader)

        endDatePickerDialog = DatePickerDialog.newInstance(endDateSetListener, year, month, day)
        endDatePickerDialog.setTitle(getString(R.string.overnight_reservation_dialog_title_end_date))
        endDatePickerDialog.version = DatePickerDialog.Version.VERSION_2
        endDatePickerDialog.setThemeDark(true)
        endDatePickerDialog.accentColor = accentColor

        val endDateRunnableClickListener = object : View.OnClickListener{
            override fun onClick(view: View){
                if(!endPickerEnabled){ return }

                endPickerEnabled = false
                view.postDelayed(endPickerRunnable, 500)
                endDatePickerDialog.show(fragmentManager, "EndDatePicker")
            }
        }

        findViewById<TextInputEditText>(AppResources.Id.endDateInput)
            .setOnClickListener(endDateRunnableClickListener)

        findViewById<ImageView>(AppResources.Id.endDateCalendarIcon)
            .setOnClickListener(endDateRunnableClickListener)

        val user = Application.getInstance().getCurrentUser()
        val disabledDays = reservations
            .filter { it.userId == user.id }
            .flatMap { it.startsAt.daysBetweenInclusive(it.endsAt) }
            .toTypedArray()

        endDatePickerDialog.setDisabledDays(disabledDays)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(STATE_KEY_START_DATE, startDate?.timeInMillis ?: Long.MIN_VALUE)
        outState.putLong(STATE_KEY_END_DATE, endDate?.timeInMillis ?: Long.MIN_VALUE)
        super.onSaveInstanceState(outState)
    }

    private fun loadReservations(){
        // The callback stores the list, rebuilds both pickers, and reapplies the current start
        // date against the new list.
        ListReservationsRequest.fetchReservations(reservableSpace, parentLayout){
            this.reservations = it
            setupDatePickers()
            // A start date picked before they arrived gets its checkout limits again, now with the
            // reservations; an end date already picked stays.
            startDate?.let { start ->
                val end = endDate
                setStartDate(start)
                endDate = end
                updateEndDateText()
            }
        }
    }

    /**
     * Resets the end to one night, then limits the end picker to the checkout days this start
     * allows, and unlocks both the end picker and booking.
     */
    private fun setStartDate(selectedDate: Calendar){
        setupEndDatePicker()
        startDate = selectedDate
        updateStartDateText()

        // Default stay of one night: the end field shows the day after the start.
        endDate = selectedDate.clone() as Calendar
        updateEndDateText()

        val minEndDate = selectedDate.clone() as Calendar
        minEndDate.add(Calendar.DAY_OF_MONTH, 1)

        // Opens the end picker on the earliest checkout day, one day after the start.
        endDatePickerDialog.initialize(
            endDateSetListener,
            minEndDate.get(Calendar.YEAR),
            minEndDate.get(Calendar.MONTH),
            minEndDate.get(Calendar.DAY_OF_MONTH)
        )

        // The start day itself can never be chosen as checkout.
        endDatePickerDialog.setDisabledDays(listOf(selectedDate).toTypedArray())

        // Checkout days run up to the next reservation's start or the maximum number of nights
        var enabledDays: MutableList<Calendar> = mutableListOf()
        var workingDate = minEndDate.clone() as Calendar

        val maxNights = reservableSpace.maxNights
        // With maxNights 3 and a start on the 10th, checkout can be the 11th, 12th or 13th; if a
        // reservation starts on the 12th, the loop still adds the 12th, then stops, because
        // checkout may fall on another stay's first day. A maxNights of zero or less leaves no
        // selectable days.
        for(i in 1..maxNights){
            val matchingReservation = reservations.find {
                it.startsAt.isSameDay(workingDate)
            }

            enabledDays.add(workingDate.clone() as Calendar)
            workingDate.add(Calendar.DAY_OF_YEAR, 1)

            if(matchingReservation != null || i == maxNights){
                break
            }
        }

        endDatePickerDialog.setSelectableDays(enabledDays.toTypedArray())

        // From here on the end picker opens, and the stay is bookable with the one-night default.
        endPickerEnabled = true
        setBookMenuItemEnabled(true)
    }

    private fun setEndDate(selectedDate: Calendar){
        // The stored end date is the last night; the picker shows the checkout day
        selectedDate.add(Calendar.DAY_OF_YEAR, -1)
        endDate = selectedDate

        updateEndDateText()

        // A start date must already exist, since the end picker only opens after setStartDate.
        setBookMenuItemEnabled(true)
    }

    private fun updateStartDateText() {
        // Needs startDate set; the callers only run this after assigning it.
        findViewById<TextInputEditText>(AppResources.Id.startDateInput).setText(dateFormat.format(startDate?.time))
    }

    private fun updateEndDateText() {
        // Needs endDate set, since the cast fails on null; a stored last night of the 12th shows
        // as the 13th.
        val adjustedDate = endDate?.clone() as Calendar
        adjustedDate.add(Calendar.DAY_OF_YEAR, 1)

        findViewById<TextInputEditText>(AppResources.Id.endDateInput).setText(dateFormat.format(adjustedDate.time))
    }

    private fun setBookMenuItemEnabled(enabled: Boolean) {
        val toolbar = findViewById<Toolbar>(AppResources.Id.overnightReservationToolbar)
        // The item exists once onCreate has inflated the toolbar menu, so this must not run
        // earlier.
        val menuItem = toolbar.menu.findItem(R.id.menuItemBookReservation)
        menuItem.isEnabled = enabled
    }

    private fun submitReservation(){
        val startDate = this.startDate
        val endDate = this.endDate

        // Copies to locals so the dates cannot change while the request is being built.
        if(startDate == null || endDate == null){ return }

        // Disabled while the request is in flight; both callbacks turn it back on.
        setBookMenuItemEnabled(false)

        val dates: MutableList<Date> = mutableListOf()
        val thisDate = startDate.clone() as Calendar
        // Collects one date per night, including the end: a start on the 10th with endDate the
        // 12th sends the 10th, 11th and 12th.
        while(!thisDate.time.after(endDate.time)) {
            dates.add(thisDate.time)
            thisDate.add(Calendar.DAY_OF_MONTH, 1)
        }

        val overnightReservation = ReservationsApi.OvernightReservation(
            reservableSpaceId = reservableSpace.id,
            dates = dates
        )
        val request = ReservationsApi.OvernightReservationRequest(overnightReservation)
        reservationsApi.createOvernightReservation(request).enqueue(object : Callback<ResponseBody>{
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                setBookMenuItemEnabled(true)
                val responseBody = response.body()

                // Retrofit returns a null body for non-2xx responses, so those fall to the generic
                // network error text.
                val messageResponse = if (responseBody != null) {
                    MessageResponse.getConverter().convert(responseBody)
                } else {
                    null
                }

                // Both HTTP success and the server's own success flag are required before the
                // result is set to RESULT_OK.
                if (response.isSuccessful && messageResponse?.success == true) {
                    setResult(RESULT_OK)
                    finish()

                    this@OvernightReservationActivity.showToast(
                        R.string.overnight_reservation_message_reservation_success
                    )
                } else {
                    val message = messageResponse?.message ?: getString(R.string.network_error_text)
                    this@OvernightReservationActivity.showToast(message)
                }
            }

            // Transport failures show the generic error and leave the chosen dates in place for a
            // retry.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                setBookMenuItemEnabled(true)
                t.printStackTrace()
                this@OvernightReservationActivity.showToast(R.string.network_error_text)
            }
        })

    }

    companion object {
        private const val EXTRA_RESERVABLE_SPACE = "extra_reservable_space"

        /**
         * One shared formatter in the device's default locale, used on the main thread by the
         * update methods.
         */
        private val dateFormat = SimpleDateFormat("MMM d, yyyy")

        private const val STATE_KEY_START_DATE = "state_key_start_date"
        private const val STATE_KEY_END_DATE = "state_key_end_date"

        /**
         * The space is stored under EXTRA_RESERVABLE_SPACE and read back in onCreate with
         * getSerializable, then cast to ReservableSpace.
         */
        fun createIntent(context: Context, reservableSpace: ReservableSpace): Intent {
            val intent = Intent(context, OvernightReservationActivity::class.java)
            intent.putExtra(EXTRA_RESERVABLE_SPACE, reservableSpace)
            return intent
        }
    }
}
