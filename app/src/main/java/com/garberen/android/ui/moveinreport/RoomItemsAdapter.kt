package com.garberen.android.ui.moveinreport

import android.net.Uri
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.garberen.android.util.inflateView
import com.garberen.android.util.setVisible
import com.garberen.canvas.R
import java.io.File

/**
 * The room's items: each has a switch for a problem, which opens its notes and photos.
 */
class RoomItemsAdapter(
    val items: List<RoomItemModel>,
    private val onAddPhoto: (itemId: String) -> Unit,
    private val onDeletePhoto: (itemId: String, photoId: String) -> Unit
) : RecyclerView.Adapter<RoomItemsAdapter.ViewHolder>() {

    /**
     * Photos are copied into a mutable list, so addPhoto and removePhoto change the model without
     * touching the list passed in.
     */
    class RoomItemModel(val id: String, val name: String, photos: List<PhotoAdapter.RoomItemPhoto>,
                        var notes: String?, var checked: Boolean) {
        val photos = photos.toMutableList()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: RoomItemModel? = null
        val name: TextView = view.findViewById(R.id.moveInReportItemName)
        val switch: CompoundButton = view.findViewById(R.id.moveInReportItemSwitch)
        val issueLayout: View = view.findViewById(R.id.moveInReportItemIssueLayout)
        val notes: EditText = view.findViewById(R.id.moveInReportItemIssueText)
        val photos: RecyclerView = view.findViewById(R.id.moveInReportItemImageGridView)

        init {
            // Four photo cells per row.
            photos.layoutManager = GridLayoutManager(view.context, 4)
            switch.setOnCheckedChangeListener { _, checked ->
                item?.checked = checked
                issueLayout.setVisible(checked)
            }
            notes.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) { item?.notes = s.toString() }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
        }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(parent.inflateView(R.layout.move_in_report_room_item))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Clearing item first stops the listeners from writing the bound values into the previous
        // item while the fields are set below.
        holder.item = null
        holder.name.text = item.name
        holder.switch.isChecked = item.checked
        holder.issueLayout.setVisible(item.checked)
        holder.notes.setText(item.notes)
        // Each bind wraps the item's own photo list in a new PhotoAdapter, so photo changes show
        // only after notifyItemChanged.
        holder.photos.adapter = PhotoAdapter(item.photos, { onAddPhoto(item.id) }, { onDeletePhoto(item.id, it) })
        // This is set last, so only later user edits reach this item.
        holder.item = item
    }

    fun addPhoto(itemId: String, photoId: String, file: File) = changePhotos(itemId) {
        it.add(PhotoAdapter.RoomItemPhoto(photoId, Uri.fromFile(file).toString()))
    }

    fun removePhoto(itemId: String, photoId: String) = changePhotos(itemId) { photos ->
        photos.removeAll { it.id == photoId }
    }

    private fun changePhotos(itemId: String, change: (MutableList<PhotoAdapter.RoomItemPhoto>) -> Unit) {
        // Unknown item ids are ignored.
        val index = items.indexOfFirst { it.id == itemId }
        if (index >= 0) {
            change(items[index].photos)
            // Rebinding the row builds a fresh PhotoAdapter from the changed list.
            notifyItemChanged(index)
        }
    }
}
