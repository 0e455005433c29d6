/*
 * Shows a form for a person allowed into the unit and posts it to authorized_entrants.json when
 * submit is tapped. Only the name is checked on the device; company and entry dates go up trimmed
 * and may be empty. On success it opens HomeActivity with a success message and finishes itself.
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

/** Lets someone (a cleaner, a dog walker) into the unit on the given dates. */
class NewAuthorizedEntrantActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, NewAuthorizedEntrantActivity::class.java)
    }

    override fun getScreenTitle() = "New Authorized Entrant"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_authorized_entrant)
        setTitle(R.string.new_authorized_entrant_title)
        setSupportActionBar(findViewById(R.id.basicToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val name = findViewById<EditText>(R.id.name_edittext)
        val company = findViewById<EditText>(R.id.company_edittext)
        val entryDates = findViewById<EditText>(R.id.entry_dates_edittext)
        findViewById<View>(R.id.submit).setOnClickListener { submit ->
            if (name.text.isBlank()) {
                // A blank or whitespace-only name marks the field with the required error, and no
                // request is sent.
                name.error = getString(R.string.form_error_required)
                return@setOnClickListener
            }
            // All three values are trimmed, and a field left empty is sent as an empty string.
            val fields = mapOf(
                "name" to name.text.trim().toString(),
                "company" to company.text.trim().toString(),
                "entry_dates" to entryDates.text.trim().toString()
            )
            // The tapped view goes to RetryableResponseHandler with the callback. Only onSuccess
            // is overridden here, so failures are left to that class.
            PostRequest("authorized_entrants.json", fields, object : RetryableResponseHandler(submit) {
                override fun onSuccess(jsonResult: JSONObject) {
                    startActivity(HomeActivity.createIntent(this@NewAuthorizedEntrantActivity, R.string.new_authorized_entrant_success))
                    // Finishing after startActivity takes this form off the back stack, so Back
                    // from My Unit does not return to it.
                    finish()
                }
            }).showProgress().execute()
        }
    }
}
