/*
 * Adapter that shows a header row at position 0 ahead of another adapter's rows, which move down
 * by one. Subclasses create the header's holder. Only the wrapped rows are bound here, each at its
 * own position minus one. An observer on the wrapped adapter passes its change events on with the
 * same shift.
 */
package com.garberen.android.util

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

/**
 * One header row above the rows of a wrapped adapter, whose changes it passes on, shifted by the
 * header.
 */
abstract class SingleViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Range events move down one row to make room for the header: wrapped rows inserted at 0 and 1
     * arrive here as an insert at 1 with count 2. Moves and whole-set changes redraw everything.
     */
    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = notifyDataSetChanged()
        override fun onItemRangeChanged(start: Int, count: Int) = notifyItemRangeChanged(start + 1, count)
        override fun onItemRangeInserted(start: Int, count: Int) = notifyItemRangeInserted(start + 1, count)
        override fun onItemRangeRemoved(start: Int, count: Int) = notifyItemRangeRemoved(start + 1, count)
        override fun onItemRangeMoved(from: Int, to: Int, count: Int) = notifyDataSetChanged()
    }

    var wrappedAdapter: RecyclerView.Adapter<*>? = null
        set(value) {
            // Detaching first stops the old adapter from still shifting rows in this list after it
            // is replaced.
            field?.unregisterAdapterDataObserver(observer)
            field = value
            value?.registerAdapterDataObserver(observer)
            // Every row after the header may now differ, so all rows are redrawn.
            notifyDataSetChanged()
        }

    @Suppress("UNCHECKED_CAST")
    private val wrapped get() = wrappedAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>

    abstract fun onCreateSingleViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    /**
     * The header plus the wrapped rows: 3 wrapped rows give 4, and with no wrapped adapter there
     * is just the header.
     */
    override fun getItemCount() = 1 + (wrappedAdapter?.itemCount ?: 0)

    /**
     * With three wrapped rows, row 2 asks the wrapped adapter about its row 1. The cast in wrapped
     * is reached only for positions above 0, and those exist only while a wrapped adapter is set.
     */
    override fun getItemViewType(position: Int) =
        if (position == 0) SINGLE_VIEW_TYPE else wrapped.getItemViewType(position - 1)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        if (viewType == SINGLE_VIEW_TYPE) onCreateSingleViewHolder(parent, viewType) else wrapped.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position > 0) wrapped.onBindViewHolder(holder, position - 1)
    }

    private companion object {
        const val SINGLE_VIEW_TYPE = Int.MIN_VALUE
    }
}
