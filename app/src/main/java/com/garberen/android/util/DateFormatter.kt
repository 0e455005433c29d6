package com.garberen.android.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object DateFormatter {

    /**
     * Only second precision with Z or a ±hh:mm offset matches. Fractional seconds or an offset
     * without a colon leave that text unchanged.
     */
    private val isoDatetime = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(Z|[+-]\d{2}:\d{2})""")

    /** "Mar 5, 2019 2:00 PM" */
    fun formatDateTime(calendar: Calendar): String =
            SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault()).format(calendar.time)

    /**
     * Writes each ISO 8601 datetime found in the text the way formatDateTime does, in the device's
     * time zone; the rest of the text is left as it is.
     */
    fun format(text: String): CharSequence = isoDatetime.replace(text) {
        formatDateTime(Util.parseCalendarFromDatetimeString(it.value))
    }
}
