package com.garberen.android.util

import android.graphics.Bitmap
import android.support.v4.widget.SwipeRefreshLayout
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import timber.log.Timber

/**
 * Shows the refresh indicator while a page loads and hides it when loading ends or fails.
 */
open class RefreshingWebViewClient(private val refreshLayout: SwipeRefreshLayout) : WebViewClient() {

	/**
	 * Fires for any HTTP error response, including subresources, so one failing image or script
	 * also hides the indicator while the main page may still be loading.
	 */
	override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
		Timber.d("errorResponse: %s", response?.data)
		refreshLayout.isRefreshing = false
		super.onReceivedHttpError(view, request, response)
	}

	/**
	 * error may be null, so toString is called on a nullable value rather than a property.
	 */
	override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
		Timber.d("error: %s", error.toString())
		refreshLayout.isRefreshing = false
		super.onReceivedError(view, request, error)
	}

	/**
	 * Paired with onPageFinished; a redirect can start a new page before the previous one
	 * finishes, keeping the indicator on.
	 */
	override fun onPageStarted(view: WebView?, url: String?, bitmap: Bitmap?) {
		refreshLayout.isRefreshing = true
		super.onPageStarted(view, url, bitmap)
	}

	override fun onPageFinished(view: WebView?, url: String?) {
		refreshLayout.isRefreshing = false
		super.onPageFinished(view, url)
	}

}
