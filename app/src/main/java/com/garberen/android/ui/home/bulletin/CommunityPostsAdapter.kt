/*
 * Binds a list of CommunityPost objects to recycled row views. Each row is filled from one post,
 * and two callbacks supplied by the owner are wired to it. The whole list is replaced through
 * posts, which redraws every row rather than updating single items. Views are looked up with
 * findViewById on every bind because the holder keeps no references.
 */
package com.garberen.android.ui.home.bulletin

import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garberen.android.model.messagable.CommunityPost
import com.garberen.android.util.inflateView
import com.garberen.android.util.loadImage
import com.garberen.android.util.setVisible
import com.garberen.canvas.R
import java.util.Date

/**
 * The bulletin board's posts: author, time, subject, description and photo. Reply writes to the
 * author; a tap on the post opens the conversation about it.
 */
class CommunityPostsAdapter(
    private val onReplyClick: (CommunityPost) -> Unit,
    private val onConversationClick: (CommunityPost) -> Unit
) : RecyclerView.Adapter<CommunityPostsAdapter.PostViewHolder>() {

    var posts: List<CommunityPost> = emptyList()
        set(value) {
            field = value
            // Any assignment, even of the same list, refreshes all rows.
            notifyDataSetChanged()
        }

    class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PostViewHolder(parent.inflateView(R.layout.row_community_post))

    override fun getItemCount() = posts.size

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        val post = posts[position]
        with(holder.itemView) {
            findViewById<ImageView>(R.id.communityPostUserAvatar).loadImage(post.authorAvatarUrl)
            findViewById<TextView>(R.id.communityPostFrom).text = post.authorName
            findViewById<TextView>(R.id.communityPostCreatedAt).text = post.createdAt?.let {
                // Shows the time relative to now, to the minute and abbreviated; a post made 90
                // seconds ago reads like "1 min. ago". A null createdAt sets the text to null,
                // which clears a value left by a recycled row.
                DateUtils.getRelativeTimeSpanString(it.time, Date().time, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
            }
            // The subject view shows the post's title, not its subject field.
            findViewById<TextView>(R.id.communityPostSubject).text = post.title
            findViewById<TextView>(R.id.communityPostDescription).text = post.description
            findViewById<ImageView>(R.id.communityPostImage).apply {
                // Visibility is set on every bind, so a recycled row does not keep the previous
                // post's photo state.
                setVisible(post.photoUrl != null)
                loadImage(post.photoUrl)
            }
            // Listeners are set again on each bind so they capture this row's post, not one bound
            // earlier to the same view.
            findViewById<View>(R.id.communityPostReplyButton).setOnClickListener { onReplyClick(post) }
            findViewById<View>(R.id.communityPostCard).setOnClickListener { onConversationClick(post) }
        }
    }
}
