package com.garberen.android.model.messagable

import com.garberen.android.model.optCalendar
import com.garberen.android.model.optNullableString
import com.garberen.android.model.parseList
import org.json.JSONObject
import java.util.Date

/**
 * A post on the building's bulletin board. subject is the subject of the resident's own
 * conversation about the post, null until there is one.
 */
class CommunityPost(json: JSONObject) : Messagable {
    /**
     * Only id is required; a missing id throws and, through parseList, fails the whole list.
     */
    val id: String = json.getString("id")
    val title: String = json.optString("title")
    val subject: String? = json.optNullableString("subject")
    val description: String = json.optString("description")
    val photoUrl: String? = json.optNullableString("photo_url")
    val authorName: String = json.optString("author_name")
    val authorAvatarUrl: String? = json.optNullableString("author_avatar_url")
    /**
     * Null when created_at is missing, unlike Message.createdAt, which falls back to the current
     * time.
     */
    val createdAt: Date? = json.optCalendar("created_at")?.time

    override fun type() = "CommunityPost"

    companion object {
        /** The posts of a community_posts answer, in the server's order. */
        fun fromJson(json: JSONObject): List<CommunityPost> = json.parseList("community_posts", ::CommunityPost)
    }
}
