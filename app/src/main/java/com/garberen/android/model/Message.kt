package com.garberen.android.model

import org.json.JSONObject
import java.io.Serializable
import java.util.Date

/** One message of a thread; fromMe tells the signed-in resident's own messages from staff's. */
class Message(json: JSONObject) : Serializable {
    val text: String = json.optString("text")
    val fromMe: Boolean = json.optBoolean("from_me")
    /**
     * A missing or null created_at falls back to the time this object is built.
     */
    val createdAt: Date = json.optCalendar("created_at")?.time ?: Date()
}
