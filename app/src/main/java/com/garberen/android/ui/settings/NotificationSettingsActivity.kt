package com.garberen.android.ui.settings

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.View
import com.garberen.android.Application
import com.garberen.android.api.RetryableResponseHandler
import com.garberen.android.api.request.PostRequest
import com.garberen.android.ui.home.settings.SettingsActivity
import com.garberen.android.users.CurrentUserRequest
import com.garberen.android.util.BaseActivity
import com.garberen.android.util.showErrorToast
import com.garberen.canvas.R
import org.json.JSONObject

/** Turns push notifications on or off; the user is fetched again so the setting shows next time. */
class NotificationSettingsActivity : BaseActivity() {

    override fun getScreenTitle() = "Notification Settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)
        setTitle(R.string.notification_settings_title)
        setSupportActionBar(findViewById(R.id.basicToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val push = findViewById<SwitchCompat>(R.id.push_switch)
        push.isChecked = Application.getInstance().currentUser.pushNotifications
        findViewById<View>(R.id.submit).setOnClickListener { submit ->
            PostRequest("users/notification_settings.json", mapOf("push_notifications" to push.isChecked), object : RetryableResponseHandler(submit) {
                override fun onSuccess(jsonResult: JSONObject) {
                    CurrentUserRequest.fetchCurrentUser({ user ->
                        Application.getInstance().setUserFromJson(user)
                        startActivity(SettingsActivity.createIntent(this@NotificationSettingsActivity, R.string.notification_settings_success)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        finish()
                    }, { _, message, _, _ -> showErrorToast(message) })
                }
            }).showProgress().execute()
        }
    }
}
