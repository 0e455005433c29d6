package com.garberen.android.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.garberen.android.api.RetryableResponseHandler
import com.garberen.android.api.request.PostRequest
import com.garberen.android.ui.home.settings.SettingsActivity
import com.garberen.android.util.BaseActivity
import com.garberen.canvas.R
import org.json.JSONObject

/** Sends the resident's feedback about the app, then returns to Settings with a message. */
class CreateFeedbackActivity : BaseActivity() {

    override fun getScreenTitle() = "Feedback"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_feedback)
        setTitle(R.string.feedback_title)
        setSupportActionBar(findViewById(R.id.basicToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val feedback = findViewById<EditText>(R.id.feedback)
        findViewById<View>(R.id.submit).setOnClickListener { submit ->
            if (feedback.text.isBlank()) {
                feedback.error = getString(R.string.form_error_required)
                return@setOnClickListener
            }
            PostRequest("feedback.json", mapOf("feedback" to feedback.text.trim().toString()), object : RetryableResponseHandler(submit) {
                override fun onSuccess(jsonResult: JSONObject) {
                    // SettingsActivity.createIntent adds no flags: these bring the Settings screen
                    // beneath to the front, where its onNewIntent shows the message.
                    startActivity(SettingsActivity.createIntent(this@CreateFeedbackActivity, R.string.feedback_success)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    finish()
                }
            }).showProgress().execute()
        }
    }
}
