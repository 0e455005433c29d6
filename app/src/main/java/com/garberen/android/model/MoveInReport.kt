package com.garberen.android.model

/**
 * The report a new resident makes of the unit's state, room by room; Gson reads it (snake_case keys).
 */
data class MoveInReport(val id: String, val dueBy: String?, val isComplete: Boolean, val rooms: List<Room>) {

    /**
     * Field names map to snake_case keys, e.g. canDuplicate reads can_duplicate.
     */
    data class Room(
            val id: String,
            val name: String,
            val description: String?,
            val instructions: String?,
            val canDuplicate: Boolean,
            val canSkip: Boolean,
            val skipped: Boolean,
            val complete: Boolean,
            val items: List<Item>)

    data class Item(val id: String, val name: String, val photos: List<Photo>, val notes: String?, val checked: Boolean)

    /**
     * url is nullable, so a photo may exist without a URL.
     */
    data class Photo(val id: String, val url: String?)
}
