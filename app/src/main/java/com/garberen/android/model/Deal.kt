package com.garberen.android.model

import java.io.Serializable

/** A local business's offer in the market (Gson); category is its DealCategory's name. */
class Deal(
    val id: String,
    val company: String,
    val category: String,
    val subtitle: String?,
    val imageUrl: String?,
    val details: String?
) : Serializable

/** A data class, so the "all" filter equals every other all() (Gson). */
data class DealCategory(val name: String, val icon: String) {
    companion object {
        /**
         * Each call builds a new instance, so compare with ==, never ===.
         */
        fun all() = DealCategory("All", "icon-market")
    }
}
