/*
 * Shows a community post in a message row as a title, a description and an optional photo that
 * opens full screen when tapped. The photo view is shown only when a URL exists. If loading that
 * URL fails, the load listener hides the view again, so a broken link leaves no empty space. Each
 * tap on the photo builds a new full-screen dialog.
 */
package com.garberen.android.ui.messages.adapter

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.Window
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garberen.android.model.messagable.CommunityPost
import com.garberen.android.util.loadImage
import com.garberen.canvas.R
import kotlinx.android.synthetic.main.fullscreen_image_view_layout.*
import kotlinx.android.synthetic.main.messagable_community_post.view.*

class CommunityPostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(communityPost: CommunityPost) {
        itemView.messagableCommunityPostSubject.text = communityPost.title
        itemView.messagableCommunityPostDescription.text = communityPost.description
        // Both branches set visibility because the holder is reused; without the else branch, a
        // post with no photo would keep the previous post's photo view showing.
        if (communityPost.photoUrl != null) {
            itemView.messagableCommunityPostPhoto.visibility = View.VISIBLE
            itemView.messagableCommunityPostPhoto.loadImage(communityPost.photoUrl, PhotoLoadListener(itemView))
            itemView.messagableCommunityPostPhoto.setOnClickListener { showPhotoFullscreen(communityPost.photoUrl) }
        } else {
            itemView.messagableCommunityPostPhoto.visibility = View.GONE
        }
    }

    private fun showPhotoFullscreen(url: String) {
        val context = itemView.context
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses do not close the dialog, so tapping the image is the only way to dismiss
        // it.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.fullscreen_image_view_layout)
        // fullscreenPhoto is looked up in the dialog's content, so setContentView must run before
        // this line.
        val imageView = dialog.fullscreenPhoto
        imageView.loadImage(url)
        imageView.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // Hides the photo view when the image cannot be loaded.
    private class PhotoLoadListener(private val view: View) : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?,
                                  isFirstResource: Boolean): Boolean {
            view.messagableCommunityPostPhoto.visibility = View.GONE
            // Returning false lets Glide go on to the target's own failure handling after the view
            // is hidden.
            return false
        }

        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?,
                                     dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            // Returning false lets Glide put the drawable into the view as usual.
            return false
        }
    }

}
