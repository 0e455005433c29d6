package com.garberen.android.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object Util {

    /**
     * Reads the API's ISO 8601 datetimes, such as "2019-03-05T14:00:00-05:00" or
     * "2019-03-05T19:00:00Z", into a calendar in the device's time zone.
     */
    fun parseCalendarFromDatetimeString(datetime: String): Calendar {
        // The calendar is in the device's time zone; the offset in the string only fixes the
        // instant.
        val calendar = Calendar.getInstance()
        // A new format is built per call, since SimpleDateFormat isn't thread-safe. Locale.US
        // keeps digit parsing independent of the device locale.
        calendar.time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(datetime)
        return calendar
    }

    /** "Mar 5, 2019" */
    fun formatDate(calendar: Calendar): String =
            SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(calendar.time)

    /** "Mar 5, 2019 - Mar 7, 2019" */
    fun formatRange(start: Calendar, end: Calendar): String = "${formatDate(start)} - ${formatDate(end)}"

    /** "Checked out Mar 5, 2019", or "Available" for a rentable that is not checked out. */
    fun formatCheckedOut(checkedOutAt: Calendar?): String =
            if (checkedOutAt == null) "Available" else "Checked out ${formatDate(checkedOutAt)}"
}
