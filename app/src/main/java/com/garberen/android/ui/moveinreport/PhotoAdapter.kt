package com.garberen.android.ui.moveinreport

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.garberen.android.util.inflateView
import com.garberen.android.util.loadImage
import com.garberen.canvas.R

/**
 * An item's photos, remote or just taken (a file: URL), then a cell that adds one; a long press on
 * a photo asks for its deletion.
 */
class PhotoAdapter(
    private val photos: List<RoomItemPhoto>,
    private val onAddPhoto: () -> Unit,
    private val onDeletePhoto: (photoId: String) -> Unit
) : RecyclerView.Adapter<PhotoAdapter.ViewHolder>() {

    class RoomItemPhoto(val id: String, val url: String?)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The add cell always comes last. Two photos give three cells, and no photos gives just the
     * add cell.
     */
    override fun getItemCount() = photos.size + 1

    override fun getItemViewType(position: Int) =
        if (position < photos.size) R.layout.move_in_report_photo else R.layout.move_in_report_add_photo

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflateView(viewType))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions past the photos are the add cell, which needs only a click listener.
        val photo = photos.getOrNull(position) ?: return holder.itemView.setOnClickListener { onAddPhoto() }
        with(holder.itemView.findViewById<ImageView>(R.id.moveInReportAttachmentImage)) {
            // The placeholder is set first so a recycled view does not keep showing another photo.
            setImageResource(R.drawable.light_gray_placeholder)
            loadImage(photo.url)
            setOnLongClickListener { onDeletePhoto(photo.id); true }
        }
    }
}
