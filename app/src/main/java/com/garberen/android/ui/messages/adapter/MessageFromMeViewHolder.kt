/*
 * Binds one of the user's own messages into its row. The body is passed through
 * DateFormatter.format, and the sent-at label is shown only when the adapter marks the message
 * last in its group, as a span relative to now with minute resolution and abbreviated units.
 */
package com.garberen.android.ui.messages.adapter

import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.View
import com.garberen.android.model.Message
import com.garberen.android.util.DateFormatter
import com.garberen.android.util.setVisible
import kotlinx.android.synthetic.main.row_message_from_me.view.*
import java.util.Date

class MessageFromMeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(message: Message, isLastInGroup: Boolean) {
        itemView.messageFromMeText.text = DateFormatter.format(message.text)

        itemView.messageFromMeSentAtText.setVisible(isLastInGroup)
        val currentDate = Date().time
        // A createdAt ahead of the device clock is clamped to now, so the label never reads as a
        // future time; e.g. createdAt of now plus 90 000 ms is treated as now.
        val messageCreatedDate = if (message.createdAt.time > currentDate) currentDate else message.createdAt.time
        val time = DateUtils.getRelativeTimeSpanString(messageCreatedDate, currentDate, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL)
        itemView.messageFromMeSentAtText.text = time
    }
}
