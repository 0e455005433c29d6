/*
 * Phone helpers: detecting a telephony radio, building a dialer intent and copying a number to the
 * clipboard.
 */
package com.garberen.android.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager

fun hasTelephony(context: Context): Boolean {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // A device without a phone radio reports PHONE_TYPE_NONE.
    return telephonyManager.phoneType != TelephonyManager.PHONE_TYPE_NONE
}

fun dialIntent(phoneNumber: String): Intent {
    // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
    val intent = Intent(Intent.ACTION_DIAL)
    intent.data = Uri.parse("tel:" + phoneNumber)
    return intent
}

fun copyToClipboard(context: Context, phoneNumber: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The number serves as both the clip's label and its text.
    clipboard.setPrimaryClip(ClipData.newPlainText(phoneNumber, phoneNumber))
}
