package com.garberen.android.model

import com.garberen.android.util.Util
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * A missing key and an explicit null both give null (optString would give "" or "null").
 */
internal fun JSONObject.optNullableString(key: String): String? = if (isNull(key)) null else getString(key)

/**
 * Null for a missing key or JSON null; any other string goes to Util's parser as it is.
 */
internal fun JSONObject.optCalendar(key: String): Calendar? =
        optNullableString(key)?.let { Util.parseCalendarFromDatetimeString(it) }

/**
 * Each object of the array under key, parsed in order; a missing key gives an empty list.
 */
internal fun <T> JSONObject.parseList(key: String, parse: (JSONObject) -> T): List<T> {
    val array = optJSONArray(key) ?: JSONArray()
    // A non-object element throws JSONException and fails the whole list.
    return (0 until array.length()).map { parse(array.getJSONObject(it)) }
}
