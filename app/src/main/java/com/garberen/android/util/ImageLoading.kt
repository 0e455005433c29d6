/*
 * Loads remote images into image views with Glide, and skips loading when the context is an
 * activity that is finishing or destroyed.
 */
package com.garberen.android.util

import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.garberen.canvas.R

fun ImageView.loadImage(url: String?, listener: RequestListener<Drawable>? = null) {
    // A null or empty URL leaves the view untouched, so it keeps whatever it showed before.
    if (!url.isNullOrEmpty() && context.isActivityAlive()) {
        GlideApp.with(this)
            .load(url)
            .placeholder(R.drawable.light_gray_placeholder)
            .centerCrop()
            .transition(DrawableTransitionOptions.withCrossFade())
            .listener(listener)
            .into(this)
    }
}

fun Context.isActivityAlive(): Boolean {
    // Any context that is not an AppCompatActivity, such as the application context, always counts
    // as alive.
    if (this is AppCompatActivity) {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED || isFinishing) {
            return false
        }
    }
    return true
}
