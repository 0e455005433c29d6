/*
 * Assembles custom request headers identifying the app, device and session. Token and domain are
 * read from the application on every access. Device model and OS release are captured once, when
 * the object loads.
 */
package com.garberen.android.api

import android.os.Build
import com.garberen.android.Application

/**
 * Collect information about the current app and device.
 */
object DeviceHeaders {

  /**
   * Build fields can be null on some devices, so blanks keep every header value non-null.
   */
  private val deviceName = Build.MODEL ?: ""
  private val deviceVersion = Build.VERSION.RELEASE ?: ""

  val token: String
    get() = Application.getInstance().token ?: ""

  val domain: String
    get() = Application.getInstance().appNameHeader

  @JvmStatic
  fun getHeaders(): Map<String, String> {
    return mapOf(
      "X-Mobile-Doorman-Token" to token,
      "X-Mobile-Doorman-Api-Version" to "7",
      "X-Mobile-Doorman-Domain" to domain,
      "X-Mobile-Doorman-App-Version" to "3.10.10",
      "X-Mobile-Doorman-App-Build-Number" to "5",
      "X-Mobile-Doorman-Device-Name" to deviceName,
      "X-Mobile-Doorman-Device-Platform" to "Android",
      "X-Mobile-Doorman-Device-Version" to deviceVersion
    )
  }

  fun getBasicHeaders(): Map<String, String> {
    return mapOf(
      "X-Mobile-Doorman-Token" to token,
      "X-Mobile-Doorman-Api-Version" to "7",
      "X-Mobile-Doorman-Domain" to domain
    )
  }
}
