/*
 * Shows the lease renewal agreement for one term option in a WebView and, once the user ticks the
 * acknowledgement checkbox, lets them open the signature screen. The term option id arrives as an
 * intent extra set by createIntent, is stored in termOptionId during onCreate, and is then used
 * both to build the agreement URL and to build the signature intent. The sign button's listener
 * depends on termOptionId, so onCreate must store it before any click can reach
 * startSignatureActivity. A successful signature result is passed back to the caller as RESULT_OK.
 */
package com.garberen.android.ui.leaserenewal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import com.garberen.android.AppResources
import com.garberen.android.Application
import com.garberen.android.api.DeviceHeaders
import com.garberen.android.util.BaseActivity
import com.garberen.android.util.ErrorReporter
import com.garberen.android.util.ThrottledClickListener
import com.garberen.canvas.R

@Suppress("unused")
class LeaseRenewalAgreementActivity : BaseActivity() {
    override fun getScreenTitle() = ""

    private lateinit var termOptionId: String

    override fun shouldHandleBackPress() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lease_renewal_agreement)

        // The cast yields null both when the extra is missing and when it is not a String. Either
        // way the error is logged and the activity finishes before termOptionId is assigned.
        val termId = intent?.extras?.get(EXTRA_TERM_ID) as? String
        if (termId == null) {
            ErrorReporter.logMessage("${javaClass.simpleName} started with invalid or missing extra $EXTRA_TERM_ID")
            finish()
            return
        }
        termOptionId = termId

        findViewById<Toolbar>(AppResources.Id.basicToolbar).setTitle(R.string.lease_renewal_agreement_title)
        findViewById<Toolbar>(AppResources.Id.basicToolbar).setNavigationOnClickListener { onBackPressed() }

        // For id "abc", the URL is the base endpoint followed by
        // "api/lease_renewals/agreement_webview?id=abc". The basic device headers are sent with
        // the page request.
        findViewById<WebView>(AppResources.Id.leaseRenewalAgreementWebView).loadUrl(
                buildAgreementUrl(termOptionId),
                DeviceHeaders.getBasicHeaders())

        // The sign button's enabled state follows the checkbox, so unticking it disables the
        // button again.
        findViewById<CheckBox>(AppResources.Id.leaseRenewalUnderstandCheckbox).setOnCheckedChangeListener { _, isChecked ->
            findViewById<Button>(AppResources.Id.leaseRenewalAgreementSignButton).isEnabled = isChecked
        }

        findViewById<Button>(AppResources.Id.leaseRenewalAgreementSignButton).setOnClickListener(
                LeaseRenewalAgreementActivity.DelayedClickListener(
                        DELAY_BEFORE_OPEN_SIGNATURE_ACTIVITY,
                        DELAY_BEFORE_OPEN_SIGNATURE_ACTIVITY,
                        this))
    }

    /**
     * Only an OK result for request code 100 is forwarded to the caller and closes this screen. A
     * cancelled signature leaves the agreement open so the user can try again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_RENEW_LEASE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun buildAgreementUrl(termOptionId: String) =
        Application.getInstance().baseEndpoint + "api/lease_renewals/agreement_webview?id=$termOptionId"

    private fun startSignatureActivity() {
        startActivityForResult(LeaseRenewalSignatureActivity.createIntent(this, termOptionId),
                REQUEST_CODE_RENEW_LEASE)
    }

    /**
     * Holds the activity so that a throttled click can call its private startSignatureActivity.
     */
    class DelayedClickListener(private val clickDelay: Long,
                               delay: Long,
                               private val activity: LeaseRenewalAgreementActivity) : ThrottledClickListener(delay) {
        override fun onThrottledClick(v: View) {
            activity.startSignatureActivity()
        }
    }

    companion object {
        /**
         * This key is shared by createIntent, which writes the extra, and onCreate, which reads
         * it.
         */
        private val EXTRA_TERM_ID = "extras.term_id"

        private val DELAY_BEFORE_OPEN_SIGNATURE_ACTIVITY = 500L
        private val REQUEST_CODE_RENEW_LEASE = 100

        /**
         * Callers must start this screen through this method so that onCreate finds the term id it
         * requires.
         */
        fun createIntent(context: Context, termOptionId: String): Intent {
            val intent = Intent(context, LeaseRenewalAgreementActivity::class.java)
            intent.putExtra(EXTRA_TERM_ID, termOptionId)
            return intent
        }
    }
}
