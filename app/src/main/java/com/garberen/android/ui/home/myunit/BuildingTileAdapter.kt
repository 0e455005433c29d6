/*
 * Binds a list of building tiles to rows that show a title, subtitle and image. Each row opens its
 * tile through BuildingTileClickListener. setTiles replaces the whole list and rebinds every row.
 */
package com.garberen.android.ui.home.myunit

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garberen.android.model.BuildingTile
import com.garberen.android.util.BuildingTileClickListener
import com.garberen.android.util.inflateView
import com.garberen.android.util.loadImage
import com.garberen.canvas.R

class BuildingTileAdapter : RecyclerView.Adapter<BuildingTileAdapter.BuildingTileViewHolder>() {
    private var tiles = emptyList<BuildingTile>()

    class BuildingTileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuildingTileViewHolder =
        BuildingTileViewHolder(
            parent.inflateView(R.layout.row_building_tile)
        )

    override fun onBindViewHolder(holder: BuildingTileViewHolder, position: Int) {
        val tile = tiles[position]

        with(holder.itemView) {
            // A new listener is made on each bind, so a recycled row opens the tile it now shows
            // and not the one it held before.
            setOnClickListener(BuildingTileClickListener(context, tile))

            findViewById<TextView>(R.id.buildingTileTitle).text = tile.title
            findViewById<TextView>(R.id.buildingTileSubtitle).text = tile.subtitle
            findViewById<ImageView>(R.id.buildingTileImage).loadImage(tile.imageUrl)
        }
    }

    override fun getItemCount(): Int = tiles.size

    /**
     * Replaces the list without diffing and rebinds every row.
     */
    fun setTiles(value: List<BuildingTile>) {
        tiles = value
        notifyDataSetChanged()
    }
}
