/*
 * Collects small extensions for views, toasts, error parsing and calendar dates. The toast helpers
 * build on one another: showErrorToast uses orDefault to fall back to a string resource when the
 * message is null or empty. The calendar helpers compare dates by year and day of year only, so
 * the time of day never matters.
 */
package com.garberen.android.util

import android.content.Context
import android.support.annotation.LayoutRes
import android.support.annotation.StringRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import com.garberen.android.api.MessageResponse
import com.garberen.canvas.R
import retrofit2.Response
import java.util.Calendar

fun ViewGroup.inflateView(@LayoutRes layoutRes: Int): View = LayoutInflater.from(context)
        .inflate(layoutRes, this, false)

fun View.setVisible(visible: Boolean) {
    // GONE rather than INVISIBLE, so a hidden view takes up no layout space.
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.showKeyboard() {
    // Focus is requested first so the keyboard has a view to type into. SHOW_FORCED keeps the
    // keyboard up until it is hidden explicitly.
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .toggleSoftInputFromWindow(applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

fun LinearLayout.childViews(): List<View> {
    return (0 until childCount).map { getChildAt(it) }
}

fun LinearLayout.findChildrenByTag(tag: Any): List<View> {
    val result = mutableListOf<View>()
    for (view in childViews()) {
        // Tags are compared with equals, so two equal strings match even when they are different
        // objects.
        if (view.tag == tag) {
            result.add(view)
        }
    }
    return result
}

fun RadioGroup.checkedButton(): RadioButton? {
    val buttonId = checkedRadioButtonId
    // checkedRadioButtonId is -1 when nothing is checked, which gives null.
    return if (buttonId > 0) findViewById(buttonId) else null
}

fun String?.orDefault(default: String): String {
    // An empty string also counts as missing, so "" returns the default.
    return if (this.isNullOrEmpty()) default else this
}

fun Context.showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

fun Context.showToast(@StringRes message: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

fun Context.showErrorToast(
    message: String? = null,
    defaultRes: Int = R.string.network_error_message,
    duration: Int = Toast.LENGTH_LONG
) {
    showToast(message.orDefault(getString(defaultRes)), duration)
}

fun <T> Response<T>.parseErrorMessage(): String? {
    // Returns null when the response carries no error body.
    return errorBody()?.let { body ->
        MessageResponse.getConverter().convert(body).message
    }
}

fun Calendar.daysBetween(end: Calendar): List<Calendar> {
    val endYear = end.get(Calendar.YEAR)
    val endDay = end.get(Calendar.DAY_OF_YEAR)

    // Works on a clone so that the receiver is not changed while the loop steps forward.
    val currentDay = this.clone() as Calendar
    val days = mutableListOf<Calendar>()

    while (true) {
        val currentYear = currentDay.get(Calendar.YEAR)
        val currentDayOfYear = currentDay.get(Calendar.DAY_OF_YEAR)

        // Collects each day from this one up to, but not including, end's day. For example, Dec 30
        // to Jan 2 of the next year gives Dec 30, Dec 31 and Jan 1. A start on or after end gives
        // an empty list.
        if (currentYear < endYear || (currentYear == endYear && currentDayOfYear < endDay)) {
            // Each entry is a separate copy; adding currentDay itself would leave every entry
            // pointing at the final day.
            days.add(currentDay.clone() as Calendar)

            currentDay.add(Calendar.DAY_OF_YEAR, 1)
        }
        else {
            break
        }
    }

    return days
}

fun Calendar.daysBetweenInclusive(end: Calendar): List<Calendar> {
    // Appends a copy of end, so end is always the last element, and the only one when end is not
    // after this date.
    return daysBetween(end) + (end.clone() as Calendar)
}

fun Calendar.isSameDay(other: Calendar): Boolean {
    return get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
            get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
}
