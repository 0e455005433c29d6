/*
 * Shows the signed-in user's profile and a set of settings cards. Each card has a throttled
 * listener that opens another screen, shows a web page in a dialog, or signs the user out.
 * onCreate binds the user fields, installs the listeners and fills in the build text. The nested
 * listeners keep a reference to the activity and call back into it. The photo screen is started
 * with request code 332, and onActivityResult rebinds the profile when that code returns. One
 * lazily built web view dialog is shared by the terms and privacy cards and dismissed in
 * onDestroy.
 */
package com.garberen.android.ui.home.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.CardView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.AppResources
import com.garberen.android.Application
import com.garberen.android.ui.home.NavDrawerActivity
import com.garberen.android.ui.settings.ChangePhotoActivity
import com.garberen.android.ui.settings.CreateFeedbackActivity
import com.garberen.android.ui.settings.NotificationSettingsActivity
import com.garberen.android.util.ThrottledClickListener
import com.garberen.android.util.loadImage
import com.garberen.android.util.showToast
import com.garberen.canvas.R

class SettingsActivity : NavDrawerActivity() {

    /**
     * Returned as the screen title to the nav drawer base activity.
     */
    private val title = "Settings"
    override fun getScreenTitle(): String = title

    /**
     * Snackbars from the base activity attach to this coordinator layout, so the inflated layout
     * must contain that id.
     */
    override fun getSnackbarAnchor(): ViewGroup {
        return findViewById<CoordinatorLayout>(AppResources.Id.settingsContainer)
    }

    /**
     * Lives only as long as this activity instance and is not saved, so a recreation such as a
     * rotation restarts the count.
     */
    private var tapCount = 0
    /**
     * Built on first access. The second argument to customView turns off wrapping the web view
     * layout in a scroll view.
     */
    private val dialog by lazy {
        MaterialDialog.Builder(this@SettingsActivity)
                .customView(R.layout.dialog_webview, false)
                .build()
    }

    /* Lifecycle. */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        bindUserInfo()
        // Every seventh tap on the user info clears the cache directory.
        findViewById<ConstraintLayout>(AppResources.Id.settingsUserInfoLayout).setOnClickListener {
            // The pre-increment means taps 7, 14, 21 and so on trigger the clear, while taps 1
            // through 6 only advance the counter.
            if (++tapCount % 7 == 0) {
                Application.getInstance().clearCacheDirectory()
                showToast("Cleared the cache directory.")
            }
        }
        // Each card gets its own listener with a 500 ms throttle, so rapid double taps do not
        // start two screens or load twice.
        findViewById<CardView>(AppResources.Id.settingsChangePhoto).setOnClickListener(ChangePhotoListener(500L, this@SettingsActivity))
        findViewById<CardView>(AppResources.Id.settingsNotification).setOnClickListener(NotificationListener(500L, this@SettingsActivity))
        findViewById<CardView>(AppResources.Id.settingsFeedback).setOnClickListener(FeedbackListener(500L, this@SettingsActivity))
        findViewById<CardView>(AppResources.Id.settingsTermsOfService).setOnClickListener(TermsListener(500L, this@SettingsActivity))
        findViewById<CardView>(AppResources.Id.settingsPrivacyPolicy).setOnClickListener(PrivacyPolicyListener(500L, this@SettingsActivity))
        // Sign out takes no activity reference, since it only calls the application.
        findViewById<CardView>(AppResources.Id.settingsSignOut).setOnClickListener(SignOutListener(500L))

        // The version and build number lines are formatted from string resources with fixed
        // arguments rather than read from the installed package.
        findViewById<TextView>(AppResources.Id.settingsBuildInfoVersionText).text =
                getString(R.string.settings_build_version, "3.10.10")

        findViewById<TextView>(AppResources.Id.settingsBuildInfoBuildNumberText).text =
                getString(R.string.settings_build_number_and_hash, 5, "b554f73")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps an open page dialog from outliving the activity window. Because
        // the delegate is lazy, this access builds the dialog if no page was ever opened.
        dialog.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 332 matches the request code used by ChangePhotoListener. Any result code, including a
        // cancel, triggers a rebind. Other request codes go to the base class.
        if (requestCode == 332) {
            bindUserInfo()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /* Helpers. */

    private fun bindUserInfo() {
        // Reads the current user on every call, so a rebind after the photo screen picks up a
        // changed avatar URL.
        Application.getInstance().currentUser.let { user ->
            findViewById<TextView>(AppResources.Id.settingsNameText).text = user.name
            findViewById<TextView>(AppResources.Id.settingsEmailText).text = user.email
            findViewById<TextView>(AppResources.Id.settingsPhoneText).text = user.phone
            findViewById<ImageView>(AppResources.Id.settingsAvatarImage).loadImage(user.avatarUrl)
        }
    }

    private fun loadUrl(url: String) {
        // Every page reuses the same dialog and web view, so a later URL replaces the earlier
        // page. If the web view lookup returns null, the dialog still shows but nothing loads.
        dialog.show()
        getWebView()?.loadUrl(url)
    }

    private fun getWebView(): WebView? {
        return dialog.customView?.findViewById<WebView>(R.id.settingsDialogWebView)
    }

    /* Listeners. */

    class SignOutListener(intervalMillis: Long) : ThrottledClickListener(intervalMillis) {
        override fun onThrottledClick(v: View) {
            Application.getInstance().logoutUser()
        }
    }

    class ChangePhotoListener(intervalMillis: Long, private val activity: SettingsActivity) : ThrottledClickListener(intervalMillis) {
        override fun onThrottledClick(v: View) {
            // Started for a result with 332 so the activity refreshes the profile when the photo
            // screen closes.
            activity.startActivityForResult(Intent(activity, ChangePhotoActivity::class.java), 332)
        }
    }

    class NotificationListener(intervalMillis: Long, private val activity: SettingsActivity) : ThrottledClickListener(intervalMillis) {
        override fun onThrottledClick(v: View) {
            activity.startActivity(Intent(activity, NotificationSettingsActivity::class.java))
        }
    }

    class FeedbackListener(intervalMillis: Long, private val activity: SettingsActivity) : ThrottledClickListener(intervalMillis) {
        override fun onThrottledClick(v: View) {
            activity.startActivity(Intent(activity, CreateFeedbackActivity::class.java))
        }
    }

    class TermsListener(intervalMillis: Long, private val activity: SettingsActivity) : ThrottledClickListener(intervalMillis) {
        override fun onThrottledClick(v: View) {
            // Terms and privacy share loadUrl and differ only in which URL string resource they
            // pass.
            activity.loadUrl(activity.getString(R.string.config_url_terms_of_service))
        }
    }

    class PrivacyPolicyListener(intervalMillis: Long, private val activity: SettingsActivity) : ThrottledClickListener(intervalMillis) {
        override fun onThrottledClick(v: View) {
            activity.loadUrl(activity.getString(R.string.config_url_privacy_policy))
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, snackbarMessage: Int? = null): Intent {
            val intent = Intent(context, SettingsActivity::class.java)
            if (snackbarMessage != null) {
                intent.putExtra("md.extras.snackbar_message", context.getString(snackbarMessage))
            }
            return intent
        }
    }
}
