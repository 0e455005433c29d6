/*
 * Builds the rows of a swipeable message thread list, where each row shows a thread's subject,
 * relative update time, preview, an icon or avatar, and unread and conversation dots. Callers
 * supply the list through setMessageThreads and are told of taps and swipe removals through the
 * two constructor callbacks. A removal tap only reports the thread, so the caller must follow it
 * with removeMessageThread to drop the row. A card tap reports the thread, marks it read in place
 * and rebinds that row.
 */
package com.garberen.android.ui.home.messages

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatDrawableManager
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.garberen.android.model.MessageThread
import com.garberen.android.util.inflateView
import com.garberen.android.util.loadImage
import com.garberen.android.util.setVisible
import com.garberen.canvas.R
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Date

class MessageThreadAdapter(
    private val onMessageThreadClicked: (MessageThread) -> Unit,
    private val onMessageThreadRemoved: (MessageThread) -> Unit
) : RecyclerView.Adapter<MessageThreadAdapter.MessageThreadViewHolder>() {

    /**
     * Replaced wholesale by setMessageThreads and shortened by removeMessageThread.
     * onBindViewHolder reads from it by adapter position.
     */
    private var messageThreads = emptyList<MessageThread>()
    /**
     * One helper is shared by all rows, so SwipeRevealLayout's open or closed state is tracked per
     * thread id rather than per recycled view.
     */
    private val viewBinderHelper = ViewBinderHelper()

    class MessageThreadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageThreadViewHolder =
        MessageThreadViewHolder(
            parent.inflateView(R.layout.message_thread_list_row)
        )

    override fun onBindViewHolder(holder: MessageThreadViewHolder, position: Int) {
        val messageThread = messageThreads[position]
        with(holder.itemView) {
            // Binding with the thread id restores this thread's swipe state, not the state of
            // whichever thread last used the recycled view.
            viewBinderHelper.bind(
                findViewById<SwipeRevealLayout>(R.id.messageThreadRowSwipeRevealLayout),
                messageThread.id
            )

            // The adapter does not drop the row here. It only reports the thread, and the list
            // shrinks only when removeMessageThread is called.
            findViewById<FrameLayout>(R.id.messageThreadLeaveBehindViews).setOnClickListener {
                onMessageThreadRemoved(messageThread)
            }
            findViewById<TextView>(R.id.messageThreadRowSubjectText).text = messageThread.subject
            // The label is computed against the time of binding, so it stays fixed until the row
            // is rebound. Minutes are the smallest unit, and whole units are counted: a thread
            // updated 150 minutes earlier reads as 2 hours, in abbreviated form.
            findViewById<TextView>(R.id.messageThreadRowTimeText).text =
                DateUtils.getRelativeTimeSpanString(
                    messageThread.updatedAt.time,
                    Date().time,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE
                )
            findViewById<TextView>(R.id.messageThreadLatestMessagePreviewText).text =
                messageThread.latestMessagePreview

            // A type icon takes priority over the avatar. With neither, the row shows the empty
            // icon view, as a new row does, and not what a previous binding left on it.
            getIconDrawable(context, messageThread.relatedType)?.let {
                // type icon
                findViewById<ImageView>(R.id.messageThreadRowIconImage).apply {
                    setImageDrawable(it)
                    setVisible(true)
                }
                findViewById<CircleImageView>(R.id.messageThreadRowAvatarImage).setVisible(false)
            } ?: run {
                // avatar icon
                if (!TextUtils.isEmpty(messageThread.avatarUrl)) {
                    findViewById<ImageView>(R.id.messageThreadRowIconImage).setVisible(false)
                    findViewById<CircleImageView>(R.id.messageThreadRowAvatarImage).apply {
                        setVisible(true)
                        loadImage(messageThread.avatarUrl)
                    }
                } else {
                    findViewById<ImageView>(R.id.messageThreadRowIconImage).apply {
                        setImageDrawable(null)
                        setVisible(true)
                    }
                    findViewById<CircleImageView>(R.id.messageThreadRowAvatarImage).setVisible(false)
                }
            }

            // Both dots are set on every bind because a recycled view keeps the visibility that
            // the previous thread gave it. A messageCount of 1 hides the conversation dot, and 2
            // shows it.
            findViewById<ImageView>(R.id.messageThreadRowUnreadDotImage).setVisible(!messageThread.isRead)
            findViewById<ImageView>(R.id.messageThreadRowConversationDotImage).setVisible(messageThread.messageCount > 1)
            // Marks the thread read locally and rebinds this row so the unread dot hides without
            // waiting for a refresh. The row's current position is used, since rows above may
            // have been removed since it was bound.
            findViewById<CardView>(R.id.messageThreadRowCard).setOnClickListener {
                onMessageThreadClicked(messageThread)
                // This changes the model object held in messageThreads, so the read state is still
                // there when the row rebinds.
                messageThread.isRead = true
                notifyItemChanged(holder.adapterPosition)
            }
        }
    }

    override fun getItemCount(): Int = messageThreads.size

    /**
     * Swaps in the new list without diffing, so every visible row is rebound.
     */
    fun setMessageThreads(messageThreads: List<MessageThread>) {
        this.messageThreads = messageThreads
        notifyDataSetChanged()
    }

    /**
     * The index is found before filtering, so the notification names the row's old position. For
     * ids [a, b, c], removing b gives index 1 and leaves [a, c]. Matching is by id, so a different
     * instance with the same id also removes the row.
     */
    fun removeMessageThread(messageThread: MessageThread) {
        val index = messageThreads.indexOfFirst { it.id == messageThread.id }
        messageThreads = messageThreads.filter { it.id != messageThread.id }
        notifyItemRemoved(index)
    }

    /**
     * Maps a thread's related type to its row icon. A null type and CommunityPost both return
     * null, which sends onBindViewHolder to the avatar branch. Any unlisted type gets the generic
     * messages icon. The annotation silences lint's restricted-API check on
     * AppCompatDrawableManager.
     */
    @SuppressLint("RestrictedApi")
    private fun getIconDrawable(context: Context, type: String?): Drawable? {
        return when (type) {
            null -> null
            "BuildingTile" ->
                AppCompatDrawableManager.get()
                    .getDrawable(context, R.drawable.ic_explore)
            "MaintenanceRequest" ->
                AppCompatDrawableManager.get()
                    .getDrawable(context, R.drawable.ic_maintenance)
            "Deal" ->
                AppCompatDrawableManager.get()
                    .getDrawable(context, R.drawable.ic_market)
            "Event" ->
                AppCompatDrawableManager.get()
                    .getDrawable(context, R.drawable.ic_reservations_small)
            "CommunityPost" ->
                // no icon for community posts
                null
            "Package" ->
                AppCompatDrawableManager.get()
                    .getDrawable(context, R.drawable.ic_package)
            "Document" ->
                AppCompatDrawableManager.get()
                    .getDrawable(context, R.drawable.ic_file)
            "AuthorizedEntrant" ->
                AppCompatDrawableManager.get()
                    .getDrawable(context, R.drawable.ic_authorized_entries_dark)
            else ->
                AppCompatDrawableManager.get()
                    .getDrawable(context, R.drawable.ic_messages)
        }
    }
}
