/*
 * Lists the current user's lease renewal term options as radio buttons. From there the user can go
 * on to the agreement for the chosen option or start a new message asking a question. If the
 * cached user has no lease renewal, the current user is fetched from the network while a progress
 * bar shows. If there is still no renewal after the fetch, the screen finishes with a toast. Each
 * radio button stores its option id in its tag, and openAgreement reads the checked button's tag
 * to open LeaseRenewalAgreementActivity. An OK result from that screen closes this one as well.
 */
package com.garberen.android.ui.leaserenewal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import com.garberen.android.AppResources
import com.garberen.android.Application
import com.garberen.android.users.CurrentUserRequest
import com.garberen.android.model.LeaseRenewal
import com.garberen.android.ui.messages.NewMessageActivity
import com.garberen.android.util.ErrorReporter
import com.garberen.android.util.ThrottledClickListener
import com.garberen.android.util.setVisible
import com.garberen.android.util.showErrorToast
import com.garberen.android.util.showToast
import com.garberen.canvas.R
import org.json.JSONObject

class LeaseRenewalChooseTermActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lease_renewal_choose_term)

        findViewById<Toolbar>(AppResources.Id.basicToolbar).setTitle(R.string.lease_renewal_choose_term_title)
        findViewById<Toolbar>(AppResources.Id.basicToolbar).setNavigationOnClickListener { onBackPressed() }

        // The cached user is tried first; a network fetch happens only when it has no lease
        // renewal.
        val currentUser = Application.getInstance().currentUser
        val leaseRenewal = currentUser.leaseRenewal
        if (leaseRenewal == null) {
            findViewById<ProgressBar>(AppResources.Id.leaseTermOptionsProgressBar).setVisible(true)
            CurrentUserRequest.fetchCurrentUser({ jsonResult: JSONObject ->
                findViewById<ProgressBar>(AppResources.Id.leaseTermOptionsProgressBar).setVisible(false)

                // The application's user must be replaced before the next line reads leaseRenewal
                // from it again.
                Application.getInstance().setUserFromJson(jsonResult)

                val leaseRenewal = Application.getInstance().currentUser.leaseRenewal
                if (leaseRenewal == null) {
                    ErrorReporter.logMessage("LeaseRenewalChooseTermActivity started but current user has no lease renewal")
                    // With no renewal there is nothing to list, so the screen closes and the user
                    // is told why through a toast.
                    finish()
                    showToast(R.string.lease_renewal_error_missing)
                } else {
                    populateTermOptions(leaseRenewal)
                }
            }, { _, error, _, _ ->
                findViewById<ProgressBar>(AppResources.Id.leaseTermOptionsProgressBar).setVisible(false)
                // On failure the screen stays open with no options and shows only the error toast.
                showErrorToast(error)
            })
        } else {
            populateTermOptions(leaseRenewal)
        }

        // checkedId is View.NO_ID when the selection is cleared, so Next is enabled only while
        // some option is checked.
        findViewById<RadioGroup>(AppResources.Id.leaseTermRadioGroup).setOnCheckedChangeListener { _, checkedId ->
            findViewById<Button>(AppResources.Id.leaseRenewalNextButton).isEnabled = checkedId != View.NO_ID
        }

        findViewById<Button>(AppResources.Id.leaseRenewalNextButton).setOnClickListener(
                LeaseRenewalChooseTermActivity.NextClickListener(
                        DELAY_BEFORE_OPEN_AGREEMENT,
                        DELAY_BEFORE_OPEN_AGREEMENT,
                        this))

        findViewById<Button>(AppResources.Id.leaseRenewalAskQuestionButton).setOnClickListener(
                LeaseRenewalChooseTermActivity.AskQuestionClickListener(
                        DELAY_BEFORE_OPEN_AGREEMENT,
                        DELAY_BEFORE_OPEN_AGREEMENT,
                        this))
    }

    /**
     * Each option inflates one radio button into the group with attachToRoot true. Because of
     * that, the new button is fetched as the group's last child. With two options, the first pass
     * reads child 0 and the second reads child 1. An empty option list adds no buttons.
     */
    private fun populateTermOptions(leaseRenewal: LeaseRenewal) {
        for (termOption in leaseRenewal.termOptions) {
            layoutInflater.inflate(R.layout.lease_term_option_radio_button, findViewById(AppResources.Id.leaseTermRadioGroup), true)
            val rbOption = findViewById<RadioGroup>(AppResources.Id.leaseTermRadioGroup).getChildAt(findViewById<RadioGroup>(AppResources.Id.leaseTermRadioGroup).childCount - 1) as RadioButton
            // The label is what the user sees, while the tag carries the id that openAgreement
            // reads later.
            rbOption.text = termOption.label
            rbOption.tag = termOption.id
        }
    }

    /**
     * The agreement screen returns OK only after a successful signature, so this screen closes
     * too. Any other result leaves the option list open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_RENEW_LEASE && resultCode == Activity.RESULT_OK) {
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun openAgreement() {
        // If nothing is checked, the click does nothing.
        val id = findViewById<RadioGroup>(AppResources.Id.leaseTermRadioGroup).checkedRadioButtonId
        if (id != View.NO_ID) {
            val selectedRadio = findViewById<RadioGroup>(AppResources.Id.leaseTermRadioGroup).findViewById<RadioButton>(id)
            // A missing or non-String tag gives null, which is only logged at debug level and does
            // not open anything.
            val termOptionId = selectedRadio.tag as? String
            if (termOptionId != null) {
                startActivityForResult(LeaseRenewalAgreementActivity.createIntent(this, termOptionId),
                        REQUEST_CODE_RENEW_LEASE)
            } else {
                Log.d("MD/LRChooseTerm", "Selected radio doesn't have a tag")
            }
        }
    }

    private fun openNewMessage() {
        // The new message screen is started without a result and is prefilled with the
        // ask-a-question subject string.
        startActivity(NewMessageActivity.createIntent(this, getString(R.string.lease_renewal_message_subject_ask_question)))
    }

    /**
     * Routes each click that passes the throttling to openAgreement.
     */
    class NextClickListener(private val clickDelay: Long,
                               delay: Long,
                               private val activity: LeaseRenewalChooseTermActivity) : ThrottledClickListener(delay) {
        override fun onThrottledClick(v: View) {
            activity.openAgreement()
        }
    }

    /**
     * Routes each click that passes the throttling to openNewMessage.
     */
    class AskQuestionClickListener(private val clickDelay: Long,
                                      delay: Long,
                                      private val activity: LeaseRenewalChooseTermActivity) : ThrottledClickListener(delay) {
        override fun onThrottledClick(v: View) {
            activity.openNewMessage()
        }
    }

    companion object {
        /**
         * Both button listeners use this same delay value.
         */
        private val DELAY_BEFORE_OPEN_AGREEMENT = 500L
        private val REQUEST_CODE_RENEW_LEASE = 100

        /**
         * No extras are needed, because the term options come from the application's current user.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, LeaseRenewalChooseTermActivity::class.java)
        }
    }
}
