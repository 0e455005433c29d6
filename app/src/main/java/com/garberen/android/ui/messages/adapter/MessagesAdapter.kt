/*
 * Feeds a RecyclerView with a conversation: an optional header card for the messagable at position
 * 0, then the messages in list order. headerOffset turns adapter positions into message indexes.
 * getItemViewType picks a number from the messagable's type() string or from the sender.
 * onCreateViewHolder maps that number to a holder and layout, and onBindViewHolder dispatches on
 * the holder's class. setMessagable, setMessages and addMessage change the state and send matching
 * change notifications.
 */
package com.garberen.android.ui.messages.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.garberen.android.model.Message
import com.garberen.android.model.messagable.BuildingTileMessagable
import com.garberen.android.model.messagable.CommunityPost
import com.garberen.android.model.messagable.DealMessagable
import com.garberen.android.model.messagable.DocumentMessagable
import com.garberen.android.model.messagable.EventMessagable
import com.garberen.android.model.messagable.MaintenanceRequestMessagable
import com.garberen.android.model.messagable.Messagable
import com.garberen.android.model.messagable.SurveyMessagable
import com.garberen.android.util.inflateView
import com.garberen.canvas.R
import java.util.concurrent.TimeUnit

class MessagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When non-null this takes position 0 and shifts every message down by one.
     */
    private var messagable: Messagable? = null
    /**
     * Kept as the adapter's own mutable list so addMessage can append to it.
     */
    private var messages: MutableList<Message> = mutableListOf()

    override fun getItemCount(): Int {
        // E.g. 5 messages with a messagable set give 6 items.
        return messages.size + headerOffset
    }

    // View types: 0 message from me, 1 message from them, 2 to 8 the messagable header cards.
    override fun getItemViewType(position: Int): Int {
        val localMessagable = messagable
        // Copied to a local because a mutable property cannot be smart-cast.
        val topItem = position == 0 && localMessagable != null

        if (topItem && localMessagable != null) {
            return when (localMessagable.type()) {
                "Document" -> 3
                "CommunityPost" -> 2
                "Event" -> 4
                "MaintenanceRequest" -> 5
                "Deal" -> 6
                "BuildingTile" -> 7
                "Survey" -> 8
                else -> {
                    // An unrecognised type string fails at layout time instead of showing a row.
                    throw RuntimeException("Unsupported Messagable type: " + localMessagable.type())
                }
            }
        }

        // Any position that is not the header is a message, read through headerOffset.
        return if (getMessage(position).fromMe) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // These numbers must match the ones returned by getItemViewType.
        return when (viewType) {
            0 -> MessageFromMeViewHolder(parent.inflateView(R.layout.row_message_from_me))
            1 -> MessageFromThemViewHolder(parent.inflateView(R.layout.row_message_from_them))
            2 -> CommunityPostViewHolder(parent.inflateView(R.layout.messagable_community_post_card_layout))
            3 -> DocumentViewHolder(parent.inflateView(R.layout.messagable_document_card_layout))
            4 -> EventViewHolder(parent.inflateView(R.layout.messagable_event_card_layout))
            5 -> MaintenanceRequestViewHolder(parent.inflateView(R.layout.messagable_maintenance_request_card_layout))
            6 -> DealViewHolder(parent.inflateView(R.layout.messagable_deal_card_layout))
            7 -> BuildingTileViewHolder(parent.inflateView(R.layout.messagable_building_tile_card_layout))
            8 -> SurveyViewHolder(parent.inflateView(R.layout.messagable_survey_card_layout))
            else -> throw IllegalStateException("Unknown viewType: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header holders cast messagable to the subtype that their view type was chosen from, so
        // the cast fails if the two disagree.
        when (holder) {
            is MessageFromMeViewHolder -> holder.bind(getMessage(position), isLastInGroup(position))
            is MessageFromThemViewHolder -> holder.bind(getMessage(position), isLastInGroup(position))
            is CommunityPostViewHolder -> holder.bind(messagable as CommunityPost)
            is DocumentViewHolder -> holder.bind(messagable as DocumentMessagable)
            is EventViewHolder -> holder.bind(messagable as EventMessagable)
            is MaintenanceRequestViewHolder -> holder.bind(messagable as MaintenanceRequestMessagable)
            is DealViewHolder -> holder.bind(messagable as DealMessagable)
            is BuildingTileViewHolder -> holder.bind(messagable as BuildingTileMessagable)
            is SurveyViewHolder -> holder.bind(messagable as SurveyMessagable)
        }
    }

    // The sent-at time is shown only when there is no later message from the same sender,
    // or when the next one from the same sender came an hour or more later.
    private fun isLastInGroup(position: Int): Boolean {
        // E.g. with a header, position 3 maps to message index 2.
        val index = position - headerOffset

        val message = messages[index]

        // Messages from the other side are skipped, so they do not end a group. E.g. mine at
        // minute 0, theirs at 5, mine at 20: the first one hides its time.
        val nextFromSame = messages.drop(index + 1).firstOrNull { it.fromMe == message.fromMe }
        if (nextFromSame != null) {
            val delta = nextFromSame.createdAt.time - message.createdAt.time
            // A sender's final message has no nextFromSame, so it always returns true.
            if (delta < ONE_HOUR_MILLIS) {
                return false
            }
        }
        return true
    }

    private fun getMessage(position: Int): Message = messages[position - headerOffset]

    /**
     * Computed on each read, so it follows setMessagable at once.
     */
    private val headerOffset: Int
        get() = if (messagable != null) 1 else 0

    fun setMessagable(messagable: Messagable?) {
        // Read before the field is overwritten, since the notification depends on the old state.
        val hadHeader = this.messagable != null
        this.messagable = messagable
        // A header that comes or goes changes the item count, so it is announced as an insert or
        // removal at position 0; otherwise position 0 is refreshed.
        when {
            !hadHeader && messagable != null -> notifyItemInserted(0)
            hadHeader && messagable == null -> notifyItemRemoved(0)
            else -> notifyItemChanged(0)
        }
    }

    fun setMessages(messages: List<Message>) {
        this.messages = messages.toMutableList()
        // The whole list is replaced, so a full refresh is sent instead of item-level changes.
        notifyDataSetChanged()
    }

    fun addMessage(message: Message) {
        // The message must be appended before notifying, because itemCount reads the list size and
        // already includes the header.
        messages.add(message)
        // The new message is last, so it is inserted at the last position.
        notifyItemInserted(itemCount - 1)
    }

    companion object {
        /**
         * One hour expressed in milliseconds, 3 600 000.
         */
        private val ONE_HOUR_MILLIS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS)
    }
}
