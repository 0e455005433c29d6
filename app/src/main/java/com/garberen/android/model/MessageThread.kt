package com.garberen.android.model

import com.garberen.android.model.messagable.Messagable
import com.garberen.android.model.messagable.parseMessagable
import org.json.JSONObject
import java.io.Serializable
import java.util.Date

/**
 * A conversation with the building's staff, or with a post's author. A thread the server knows
 * has a parentMessageId (its first message) and is fetched by it; a thread built here about a post
 * or a maintenance request has none until its first reply creates it on the server.
 */
class MessageThread private constructor(json: JSONObject, local: Messagable?) : Serializable {

    constructor(json: JSONObject) : this(json, null)

    /**
     * Built from an empty object, so id is "" and parentMessageId is null, which makes isNew true.
     */
    constructor(messagable: Messagable) : this(JSONObject(), messagable)

    val id: String = json.optString("id")
    val parentMessageId: String? = json.optNullableString("parent_message_id")
    var subject: String? = json.optNullableString("subject")
    var replyEnabled: Boolean = json.optBoolean("reply_enabled")
    /**
     * Defaults to true when absent, unlike replyEnabled, which defaults to false.
     */
    var isRead: Boolean = json.optBoolean("is_read", true)
    val updatedAt: Date = json.optCalendar("updated_at")?.time ?: Date()
    val latestMessagePreview: String? = json.optNullableString("latest_message_preview")
    val avatarUrl: String? = json.optNullableString("avatar_url")
    /**
     * A local messagable's type wins over the JSON, so a local thread has the same value in both
     * type fields.
     */
    val messagableType: String? = local?.type() ?: json.optNullableString("messagable_type")
    /** What the thread is about; besides the messagable types it may be e.g. "Package" or "AuthorizedEntrant". */
    val relatedType: String? = local?.type() ?: json.optNullableString("related_type")
    val messagable: Messagable? = local ?: parseMessagable(messagableType, json.optJSONObject("messagable"))
    val messages: List<Message> = json.parseList("messages", ::Message)
    /**
     * Falls back to the number of parsed messages, e.g. 0 when there is no messages key.
     */
    val messageCount: Int = json.optInt("message_count", messages.size)

    /** Not on the server yet, so there is nothing to mark read. */
    val isNew: Boolean
        get() = parentMessageId == null
}
