/*
 * Shows an introductory web page in a WebView, with a button to skip it and back-key handling that
 * walks the page history. onCreate turns on JavaScript, keeps navigation inside the WebView and
 * loads the page with the headers from DeviceHeaders.getBasicHeaders(). Callers start the screen
 * through createIntent.
 */
package com.garberen.android.ui.firsttimeuser

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.garberen.android.AppResources
import com.garberen.android.api.DeviceHeaders
import com.garberen.canvas.R

class LoginIntroActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, LoginIntroActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_intro)

        findViewById<WebView>(AppResources.Id.loginIntroWebView).settings.javaScriptEnabled = true
        // A plain WebViewClient makes link clicks load inside this WebView instead of handing them
        // to an outside browser.
        findViewById<WebView>(AppResources.Id.loginIntroWebView).webViewClient = WebViewClient()
        // The extra headers are attached to this first load only, not to later navigations inside
        // the page.
        findViewById<WebView>(AppResources.Id.loginIntroWebView).loadUrl(
                "https://manage.garberen.com/api/login_intro/redirect",
                DeviceHeaders.getBasicHeaders())

        findViewById<Button>(AppResources.Id.skipLoginIntroButton).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                // Finishing returns to whichever activity started this one.
                finish()
            }
        })
    }

    override fun onBackPressed() {
        // Back steps through the WebView's own history first. It closes the screen only when there
        // is no earlier page.
        if (findViewById<WebView>(AppResources.Id.loginIntroWebView).canGoBack()) {
            findViewById<WebView>(AppResources.Id.loginIntroWebView).goBack()
        } else {
            super.onBackPressed()
        }
    }

}
