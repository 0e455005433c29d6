/*
 * Supplies images for HTML rendered into a TextView. Each image tag gets an empty placeholder
 * drawable at once, while Glide loads the bitmap in the background. When the bitmap arrives, the
 * target scales it to the text view's width and hands it to the placeholder. It then reassigns the
 * text so that the view lays out and draws again.
 */
package com.garberen.android.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class HtmlImageGetter(private val context: Context, private val textView: TextView) :
        Html.ImageGetter {
    override fun getDrawable(source: String?): Drawable {
        val urlDrawable = UrlDrawable(context.resources)
        val target = DrawableTarget(urlDrawable)
        // For a finishing or destroyed activity no load starts, and the placeholder stays empty
        // with zero-sized bounds.
        if (context.isActivityAlive()) {
            GlideApp.with(context)
                .asBitmap()
                .load(source)
                .into(target)
        }
        return urlDrawable
    }

    // Scales the loaded bitmap to the text view's width and redraws the text.
    private inner class DrawableTarget(private val urlDrawable: UrlDrawable) :
            SimpleTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val bitmapDrawable = BitmapDrawable(context.resources, resource)
            // Sizing is posted to the view's message queue, so it runs on the UI thread.
            textView.post {
                val width = textView.width
                // Keeps the aspect ratio: a 400x200 bitmap in a 1080-pixel-wide view gives 1080 *
                // 200 / 400 = 540, with integer division truncating.
                val height = width * bitmapDrawable.intrinsicHeight / bitmapDrawable.intrinsicWidth
                val rect = Rect(0, 0, width, height)

                bitmapDrawable.bounds = rect
                // The placeholder's bounds set the space the text reserves, and the bitmap draws
                // into its own bounds, so both must match.
                urlDrawable.bounds = rect
                urlDrawable.setDrawable(bitmapDrawable)

                // Reassigning the same text makes the view rebuild its layout around the
                // placeholder's new size.
                textView.text = textView.text
                textView.invalidate()
            }
        }
    }

    // Placeholder returned to the text view; draws the image once it has loaded.
    private class UrlDrawable(resources: Resources) : BitmapDrawable(resources) {
        private var drawable: Drawable? = null

        fun setDrawable(newDrawable: Drawable) {
            drawable = newDrawable
        }

        override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
        }
    }
}
