/*
 * Binds a message from another sender into its row, in the same way as the own-message holder. One
 * difference is that createdAt is used as given, with no clamp for timestamps ahead of the device
 * clock.
 */
package com.garberen.android.ui.messages.adapter

import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.View
import com.garberen.android.model.Message
import com.garberen.android.util.DateFormatter
import com.garberen.android.util.setVisible
import kotlinx.android.synthetic.main.row_message_from_them.view.*
import java.util.Date

class MessageFromThemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(message: Message, isLastInGroup: Boolean) {
        itemView.messageFromThemText.text = DateFormatter.format(message.text)

        // Visibility is set on every bind because a recycled row may still carry the previous
        // message's state.
        itemView.messageFromThemSentAtText.setVisible(isLastInGroup)
        val currentDate = Date().time
        val time = DateUtils.getRelativeTimeSpanString(message.createdAt.time, currentDate, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL)
        itemView.messageFromThemSentAtText.text = time
    }
}
