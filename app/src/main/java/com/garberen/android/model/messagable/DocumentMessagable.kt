/*
 * Holds a document's title and URL for a thread's card; both default to empty strings.
 */
package com.garberen.android.model.messagable

import org.json.JSONObject

class DocumentMessagable(json: JSONObject) : Messagable {
    val title: String = json.optString("title")
    val url: String = json.optString("url")

    override fun type() = "Document"
}
