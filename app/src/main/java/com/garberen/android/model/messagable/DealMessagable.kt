/*
 * Reads a deal's id, image, company name, category and subtitle for a thread's card. Only id is
 * required, and a missing image gives null.
 */
package com.garberen.android.model.messagable

import com.garberen.android.model.optNullableString
import org.json.JSONObject

class DealMessagable(json: JSONObject) : Messagable {
    val id: String = json.getString("id")
    val imageUrl: String? = json.optNullableString("image_url")
    val companyName: String = json.optString("company_name")
    val category: String = json.optString("category")
    val subtitle: String = json.optString("subtitle")

    override fun type() = "Deal"
}
