/*
 * Sends building tile clicks to the debug log, keyed by the tile's id.
 */
package com.garberen.android.analytics

import com.garberen.android.model.BuildingTile
import timber.log.Timber

object Analytics {
    object BuildingAnalytics {
        fun trackTileClick(tile: BuildingTile) {
            Timber.d("Building tile click: %s", tile.id)
        }
    }
}
