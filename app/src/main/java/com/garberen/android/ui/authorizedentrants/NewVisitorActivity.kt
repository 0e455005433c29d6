/*
 * Posts a visitor's name to visitors.json from a one-field form, then opens My Unit with a success
 * message and closes. The name is the only input and must not be blank.
 */
package com.garberen.android.ui.authorizedentrants

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.garberen.android.api.RetryableResponseHandler
import com.garberen.android.api.request.PostRequest
import com.garberen.android.ui.home.myunit.HomeActivity
import com.garberen.android.util.BaseActivity
import com.garberen.canvas.R
import org.json.JSONObject

/** Announces a guest to the front desk; on success My Unit shows the guest and a message. */
class NewVisitorActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, NewVisitorActivity::class.java)
    }

    override fun getScreenTitle() = "New Visitor"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_visitor)
        setTitle(R.string.new_visitor_title)
        setSupportActionBar(findViewById(R.id.basicToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val name = findViewById<EditText>(R.id.name_edittext)
        findViewById<View>(R.id.submit).setOnClickListener { submit ->
            if (name.text.isBlank()) {
                // Whitespace-only counts as blank: the field shows the required error and no
                // request is sent.
                name.error = getString(R.string.form_error_required)
                return@setOnClickListener
            }
            // The name is trimmed before sending, so "  x " goes up as "x".
            PostRequest("visitors.json", mapOf("name" to name.text.trim().toString()), object : RetryableResponseHandler(submit) {
                override fun onSuccess(jsonResult: JSONObject) {
                    startActivity(HomeActivity.createIntent(this@NewVisitorActivity, R.string.new_visitor_success))
                    // Finishing removes the form, so Back from HomeActivity does not reopen it.
                    finish()
                }
            }).showProgress().execute()
        }
    }
}
