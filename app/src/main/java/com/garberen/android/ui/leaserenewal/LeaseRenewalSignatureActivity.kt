/*
 * Collects a hand-drawn signature for one lease renewal term option and uploads it as a PNG.
 * Callers build the launch intent with createIntent, and onCreate reads the term option id back
 * from the extras, closing the screen if it is absent. The signature pad listeners toggle the hint
 * and the submit button. A throttled submit shows a modal progress dialog and enqueues the
 * finalize request. A successful reply returns RESULT_OK and closes the screen; any other outcome
 * hides the dialog and shows a toast.
 */
package com.garberen.android.ui.leaserenewal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.github.gcacace.signaturepad.views.SignaturePad
import com.garberen.android.api.ApiResponse
import com.garberen.android.api.MessageResponse
import com.garberen.android.leaserenewal.LeaseRenewalApi
import com.garberen.android.util.ErrorReporter
import com.garberen.android.util.ThrottledClickListener
import com.garberen.android.util.setVisible
import com.garberen.android.util.showToast
import com.garberen.android.util.toPngBody
import com.garberen.canvas.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LeaseRenewalSignatureActivity : AppCompatActivity() {

    /**
     * Built on first use, so the API client is only created when a signature is actually
     * submitted.
     */
    private val leaseRenewalApi: LeaseRenewalApi by lazy { LeaseRenewalApi.create() }
    /**
     * Assigned in onCreate before any listener is attached, so submitSignature always sees a
     * value; when the extra is missing the activity finishes without assigning it.
     */
    private lateinit var termOptionId: String
    /**
     * Indeterminate and not cancelable, so the user cannot dismiss it while the upload is running.
     */
    private val savingDialog: MaterialDialog by lazy {
        MaterialDialog.Builder(this)
            .content(R.string.dialog_content_saving)
            .progress(true, 0)
            .cancelable(false)
            .build()
    }

    companion object Launcher {
        fun createIntent(context: Context, termOptionId: String): Intent {
            val intent = Intent(context, LeaseRenewalSignatureActivity::class.java)
            // This key must match the one onCreate reads, or the activity will finish immediately.
            intent.putExtra("extras.term_option_id", termOptionId)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lease_renewal_signature)

        val termId = intent.extras?.getString("extras.term_option_id")
        if (termId == null) {
            ErrorReporter.logMessage("LeaseRenewalSignatureActivity started without termOptionId extra")
            finish()
            return
        }

        termOptionId = termId

        findViewById<Toolbar>(R.id.basicToolbar).setTitle(R.string.lease_renewal_signature_title)
        findViewById<Toolbar>(R.id.basicToolbar).setNavigationOnClickListener { onBackPressed() }

        // Term option "-1" means the lease is not being renewed
        if (termOptionId == "-1") {
            findViewById<TextView>(R.id.leaseRenewalSignatureText).setText(R.string.lease_renewal_signature_text_no_renew)
        }

        findViewById<SignaturePad>(R.id.leaseRenewalSignaturePad).setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
                findViewById<TextView>(R.id.leaseRenewalSignaturePadHint).setVisible(false)
            }

            override fun onSigned() {
                // Submit becomes enabled only after the pad reports a completed stroke.
                findViewById<Button>(R.id.leaseRenewalSignatureSubmitButton).isEnabled = true
            }

            // Clearing the pad shows the hint again and disables submit, so an empty signature
            // cannot be sent.
            override fun onClear() {
                findViewById<TextView>(R.id.leaseRenewalSignaturePadHint).setVisible(true)
                findViewById<Button>(R.id.leaseRenewalSignatureSubmitButton).isEnabled = false
            }
        })

        findViewById<Button>(R.id.leaseRenewalSignatureClearButton).setOnClickListener {
            findViewById<SignaturePad>(R.id.leaseRenewalSignaturePad).clear()
        }

        // Ignores repeated taps within 500 ms
        findViewById<Button>(R.id.leaseRenewalSignatureSubmitButton).setOnClickListener(object : ThrottledClickListener(500L) {
            override fun onThrottledClick(v: View) {
                submitSignature()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog window from outliving the activity; touching the lazy
        // property builds the dialog even if it was never shown.
        savingDialog.dismiss()
    }

    private fun submitSignature() {
        savingDialog.show()

        val pad = findViewById<SignaturePad>(R.id.leaseRenewalSignaturePad)
        // The pad's current bitmap is encoded with toPngBody to form the request body.
        val body = pad.getSignatureBitmap().toPngBody()

        leaseRenewalApi.finalizeLeaseRenewal(termOptionId, body).enqueue(object : Callback<ApiResponse> {
            override fun onResponse(call: Call<ApiResponse>, r: Response<ApiResponse>) {
                // Both callbacks hide the dialog first, so the user can sign again or retry after
                // an error.
                savingDialog.hide()
                val response = r.body()
                // Success needs all three conditions: a 2xx status, a parsed body and its success
                // flag. For example, a 200 reply with success false falls to the else branch.
                if (r.isSuccessful && response != null && response.success) {
                    setResult(AppCompatActivity.RESULT_OK)
                    finish()
                    this@LeaseRenewalSignatureActivity.showToast(R.string.lease_renewal_message_success)
                } else {
                    // The server message is taken from the error body when there is one; a 2xx
                    // reply has no error body, so it gets the generic network message.
                    val errorMessage = r.errorBody()?.let { MessageResponse.getConverter().convert(it).message } ?: getString(R.string.network_error_message)
                    this@LeaseRenewalSignatureActivity.showToast(errorMessage)
                }
            }

            override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                savingDialog.hide()
                this@LeaseRenewalSignatureActivity.showToast(R.string.network_error_message)
                // The failure is only printed to the log; unlike the missing-extra case, it is not
                // sent to ErrorReporter.
                t.printStackTrace()
            }
        })
    }
}
