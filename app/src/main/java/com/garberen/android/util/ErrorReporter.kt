/*
 * Sends messages, exceptions and user identity to Rollbar once it has been initialised, and
 * otherwise falls back to debug logging through Timber. init must run before the other methods for
 * anything to reach Rollbar. Until then, each method checks Rollbar.isInit(): setUser, logMessage
 * and logException only log locally, and clearUser does nothing. ReportConfigurer adds an app_name
 * entry to the custom data of every report.
 */
package com.garberen.android.util

import android.content.Context
import com.garberen.android.model.User
import com.rollbar.android.Rollbar
import com.rollbar.api.payload.data.Level
import com.rollbar.notifier.config.Config
import com.rollbar.notifier.config.ConfigBuilder
import com.rollbar.notifier.config.ConfigProvider
import timber.log.Timber

object ErrorReporter {
    object ReportConfigurer : ConfigProvider {
        override fun provide(reportBuilder: ConfigBuilder): Config =
            reportBuilder.custom { mapOf("app_name" to "canvas") }.build()
    }

    @JvmStatic
    fun init(context: Context) {
        // The application context is passed on, so the reporter never holds a short-lived
        // activity.
        val context = context.applicationContext
        Rollbar.init(context, "YOUR_ROLLBAR_ACCESS_TOKEN", "production",
            true, true)
        Rollbar.instance().configure(ReportConfigurer)
    }

    @JvmStatic
    fun setUser(user: User) {
        if (Rollbar.isInit()) {
            Rollbar.instance().setPersonData(user.id, user.username, user.email)
        }
        else {
            // Without Rollbar the user details are only written to the debug log.
            Timber.d("Current User: ${user.username}, ${user.email}, app: canvas, id: ${user.id}")
        }
    }

    @JvmStatic
    fun clearUser() {
        if (Rollbar.isInit()) {
            Rollbar.instance().clearPersonData()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun logMessage(message: String, level: String = "warning", extras: Map<String, String> = emptyMap()) {
        if (Rollbar.isInit()) {
            // The level string is mapped through Level.lookupByName, for example the default
            // "warning".
            Rollbar.instance().log(message, Level.lookupByName(level))
        }
        else {
            Timber.d("$level: $message")
            if (!extras.isEmpty()) {
                Timber.d("extras: $extras")
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun logException(throwable: Throwable, level: String = "error", message: String? = null,
                     extras: Map<String, String> = emptyMap()) {
        if (Rollbar.isInit()) {
            Rollbar.instance().log(throwable, message, Level.lookupByName(level))
        }
        else {
            // Without Rollbar, the extras are logged first when present, and then the stack trace
            // is printed to standard error.
            Timber.d("exception")
            if (!extras.isEmpty()) {
                Timber.d("extras: $extras")
            }
            throwable.printStackTrace()
        }
    }
}
