package com.garberen.android.ui.maintenancerequests

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.garberen.android.api.RetryableResponseHandler
import com.garberen.android.api.request.PostRequest
import com.garberen.android.ui.home.myunit.HomeActivity
import com.garberen.android.ui.views.AddPhotoView
import com.garberen.android.util.BaseActivity
import com.garberen.canvas.R
import org.json.JSONObject

/** Tells the staff what needs fixing, with a photo if the resident takes one. */
class MaintenanceRequestActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, MaintenanceRequestActivity::class.java)
    }

    override fun getScreenTitle() = "New Maintenance Request"

    /**
     * Set in onCreate, before any activity or permission result can reach this screen.
     */
    private lateinit var addPhotoView: AddPhotoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance_request)
        setTitle(R.string.maintenance_request_title)
        setSupportActionBar(findViewById(R.id.basicToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        addPhotoView = findViewById(R.id.add_photo_view)
        val summary = findViewById<EditText>(R.id.summary_edittext)
        findViewById<View>(R.id.submit).setOnClickListener { submit ->
            if (summary.text.isBlank()) {
                summary.error = getString(R.string.form_error_required)
                return@setOnClickListener
            }
            // Leading and trailing spaces are trimmed from the summary. The photo value is
            // whatever addPhotoView holds at submit time.
            val fields = mapOf("summary" to summary.text.trim().toString(), "photo" to addPhotoView.base64EncodedImage)
            PostRequest("maintenance_requests.json", fields, object : RetryableResponseHandler(submit) {
                override fun onSuccess(jsonResult: JSONObject) {
                    // The photo file is discarded only after a successful post, so a failed post
                    // keeps it for a retry.
                    addPhotoView.discardPhotoFile()
                    startActivity(HomeActivity.createIntent(this@MaintenanceRequestActivity, R.string.maintenance_request_success))
                    finish()
                }
            }).showProgress().execute()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The photo view sees each result first. Only results it does not handle go to the
        // superclass.
        if (!addPhotoView.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        addPhotoView.handleRequestPermissionsResult(requestCode, grantResults)
    }
}
