package com.garberen.android.ui.messages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.EditText
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RetryableResponseHandler
import com.garberen.android.util.BaseActivity
import com.garberen.android.util.showToast
import com.garberen.canvas.R
import org.json.JSONObject

/**
 * Writes a new message to the building's management: a subject (given by the caller, e.g. the
 * lease renewal's question) and the message. It closes once sent, leaving the screen that opened
 * it in front.
 */
class NewMessageActivity : BaseActivity() {

    /**
     * A null subject is allowed, and onCreate then sets the field to no text.
     */
    companion object {
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, subject: String? = null): Intent =
                Intent(context, NewMessageActivity::class.java).putExtra("subject", subject)
    }

    override fun getScreenTitle() = "New Message"

    private val subjectText get() = findViewById<EditText>(R.id.subject_edittext)
    private val messageText get() = findViewById<EditText>(R.id.message_edittext)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_message)
        val toolbar = findViewById<Toolbar>(R.id.basicToolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.menu_new_message)
        // Every toolbar menu item sends. Returning true marks the click as handled.
        toolbar.setOnMenuItemClickListener { send(); true }
        // The extra is applied only on first creation. On recreation the field keeps its restored
        // text, so the user's edits are not replaced by the caller's subject.
        if (savedInstanceState == null) {
            subjectText.setText(intent.getStringExtra("subject"))
        }
    }

    /** An empty subject or message is marked on its field and nothing is sent. */
    private fun send() {
        // Trimming makes whitespace-only input count as empty, and the trimmed text is what gets
        // sent.
        val subject = subjectText.text.toString().trim()
        val message = messageText.text.toString().trim()
        // Both checks run before the return, so both empty fields get their errors at once.
        if (subject.isEmpty()) subjectText.error = getString(R.string.new_message_error_empty)
        if (message.isEmpty()) messageText.error = getString(R.string.new_message_error_empty)
        if (subject.isEmpty() || message.isEmpty()) return
        NewThreadRequest(subject, message, object : RetryableResponseHandler(messageText) {
            override fun onSuccess(jsonResult: JSONObject) {
                showToast(R.string.new_message_sent)
                // The screen closes only on success; otherwise both fields keep their text.
                finish()
            }
        }).showProgress().execute()
    }

    private class NewThreadRequest(subject: String, message: String, handler: ApiRequest.ApiHandler) :
            ApiRequest("message_threads.json", ApiRequest.HttpMethod.POST, handler) {
        init {
            params.put("subject", subject)
            params.put("message", message)
            cachePaths = arrayOf("message_threads.json")
        }
    }
}
