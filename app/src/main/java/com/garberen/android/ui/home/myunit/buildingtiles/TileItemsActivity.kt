/*
 * Shows the tiles of one Tileset, passed in as a serializable extra, with the set's name as the
 * toolbar title.
 */
package com.garberen.android.ui.home.myunit.buildingtiles

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garberen.android.model.Tileset
import com.garberen.android.ui.home.myunit.BuildingTileAdapter
import com.garberen.android.util.BaseActivity
import com.garberen.canvas.R
import kotlinx.android.synthetic.main.activity_tile_items.*

/** A tile set's tiles as a list; a tap opens the tile's destination. */
class TileItemsActivity : BaseActivity() {

    companion object {
        private const val EXTRA_TILESET = "md.extras.tileset"

        fun createIntent(context: Context, tileset: Tileset): Intent =
            Intent(context, TileItemsActivity::class.java).putExtra(EXTRA_TILESET, tileset)
    }

    override fun getScreenTitle() = "Tile Items"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tile_items)
        // createIntent always sets this extra; an intent without it makes this non-null cast
        // throw.
        val tileset = intent.getSerializableExtra(EXTRA_TILESET) as Tileset

        basicToolbar.title = tileset.name
        basicToolbar.setNavigationOnClickListener { onBackPressed() }
        // The tiles are set once here from the extra, and nothing else in this activity changes
        // them.
        tileItemsRecycler.adapter = BuildingTileAdapter().apply { setTiles(tileset.buildingTiles) }
    }
}
