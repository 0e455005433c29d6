package com.garberen.android.ui.moveinreport

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garberen.android.util.inflateView
import com.garberen.android.util.setVisible
import com.garberen.canvas.R

/**
 * One room: its description and instructions, the rows of the items adapter, then the room's
 * buttons. During the first run-through Next completes the room; a reopened room has Save instead.
 */
class MoveInReportRoomAdapter(
    private val roomItemsAdapter: RoomItemsAdapter,
    private val isFirstRun: Boolean,
    private val description: String?,
    private val instructions: String?,
    private val canDuplicate: Boolean,
    private val canSkip: Boolean,
    private val onComplete: () -> Unit,
    private val onDuplicate: () -> Unit,
    private val onSkip: () -> Unit,
    private val onSkipOrComplete: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Item notifications are shifted by one for the header: item 0 of the items adapter is row
        // 1 here. notifyItemChanged reaches onItemRangeChanged.
        roomItemsAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(start: Int, count: Int) = notifyItemRangeChanged(start + 1, count)
        })
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * There is always a header row and a buttons row. Three items give five rows, and an empty
     * room still has two.
     */
    override fun getItemCount() = roomItemsAdapter.itemCount + 2

    /**
     * Layout ids double as view types, so onCreateViewHolder can inflate the type directly.
     */
    override fun getItemViewType(position: Int) = when (position) {
        0 -> R.layout.move_in_report_room_header
        itemCount - 1 -> R.layout.move_in_report_room_buttons
        else -> R.layout.move_in_report_room_item
    }

    /**
     * Item rows come from the items adapter, so the cast in onBindViewHolder holds.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == R.layout.move_in_report_room_item) roomItemsAdapter.onCreateViewHolder(parent, 0)
        else Holder(parent.inflateView(viewType))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (holder.itemViewType) {
            R.layout.move_in_report_room_header -> view.findViewById<TextView>(R.id.descriptionText).apply {
                // Missing parts are dropped. When both are null, the text is empty and the header
                // is hidden.
                text = listOfNotNull(description, instructions).joinToString("\n\n")
                setVisible(text.isNotEmpty())
            }
            R.layout.move_in_report_room_buttons -> {
                view.findViewById<View>(R.id.nextRoomButton).apply { setVisible(isFirstRun); setOnClickListener { onComplete() } }
                view.findViewById<View>(R.id.saveRoomButton).apply { setVisible(!isFirstRun); setOnClickListener { onSkipOrComplete() } }
                view.findViewById<View>(R.id.skipRoomButton).apply { setVisible(canSkip); setOnClickListener { onSkip() } }
                view.findViewById<View>(R.id.duplicateRoomButton).apply { setVisible(canDuplicate); setOnClickListener { onDuplicate() } }
            }
            else -> roomItemsAdapter.onBindViewHolder(holder as RoomItemsAdapter.ViewHolder, position - 1)
        }
    }
}
