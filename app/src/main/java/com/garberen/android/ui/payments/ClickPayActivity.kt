/*
 * Shows a payment web page inside a WebView after single sign-on. A caller builds the launch
 * intent with a redirect URL, and onCreate appends the app's auth token to that URL as a query
 * parameter and loads it. Each navigation the WebView offers to the client is loaded back into the
 * same view. A non-cancelable progress dialog appears at every page start and is hidden when a
 * page finishes, unless the finished URL matches the portal pattern. The dialog is built lazily,
 * hidden on pause and dismissed on destroy.
 */
package com.garberen.android.ui.payments

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.garberen.android.Application
import com.garberen.canvas.R

import timber.log.Timber

class ClickPayActivity : AppCompatActivity() {

    companion object {
        /**
         * Extra key under which createIntent stores the URL and onCreate reads it back.
         */
        private const val REDIRECT_URL = "com.garberen.android.extras.redirect_url"

        fun createIntent(context: Context, redirectUrl: String) : Intent {
            val intent = Intent(context, ClickPayActivity::class.java)
            intent.putExtra(REDIRECT_URL, redirectUrl)
            return intent
        }
    }

    /**
     * The dialog is built on first use, which is a page start or the onPause or onDestroy call. It
     * is non-cancelable, so the back key cannot close it while a page loads.
     */
    private val loadingDialog: ProgressDialog by lazy {
        val dialog = ProgressDialog(this@ClickPayActivity)
        dialog.setMessage(getString(R.string.clickpay_loading))
        dialog.setCancelable(false)
        dialog
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clickpay)
        // Without a redirect URL there is nothing to load, so the activity finishes and returns
        // before the WebView is set up.
        val redirectUrl = intent.extras?.getString(REDIRECT_URL) ?: run {
            finish()
            return
        }
        // Scripts are enabled before the client is attached and the first URL is loaded, so the
        // first page already runs with them.
        findViewById<WebView>(R.id.paymentsWebview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.paymentsWebview).webViewClient = object: WebViewClient() {
            // This is the request-based overload. The string overload below serves older
            // platforms. Returning true after loadUrl keeps the navigation in this WebView.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                Timber.d("Loading url: ${request.url}")
                view.loadUrl(request.url.toString())
                return true
            }

            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Timber.d("Loading url: $url")
                view.loadUrl(url)
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadingDialog.show()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The query is left out so that the auth token is not logged
                Timber.d(url?.substringBefore('?') ?: "unknown url")
                // A finished URL containing tenantportal.example anywhere keeps the dialog
                // visible. A null URL also skips the hide. Any other URL hides it.
                if (url != null && !url.matches(".*tenantportal.example.*".toRegex())) {
                    loadingDialog.hide()
                }
            }
        }
        // The token is joined with "?", so the redirect URL is expected to carry no query string
        // of its own.
        findViewById<WebView>(R.id.paymentsWebview).loadUrl("$redirectUrl?auth_token=${Application.getInstance().token}")
    }

    override fun onResume() {
        super.onResume()
        Application.trackScreenView("Clickpay SSO")
    }

    override fun onPause() {
        super.onPause()
        // Hide rather than dismiss, so the same lazy dialog can be shown again after resume.
        loadingDialog.hide()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismiss releases the dialog's window together with the activity.
        loadingDialog.dismiss()
    }

}
