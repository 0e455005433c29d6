/*
 * Keeps a survey's id, name and expiry text private and hands them out through getter methods;
 * only id is required.
 */
package com.garberen.android.model.messagable

import org.json.JSONObject

class SurveyMessagable(json: JSONObject) : Messagable {
    private val surveyId: String = json.getString("id")
    private val surveyName: String = json.optString("name")
    private val expires: String = json.optString("expires_on")

    fun id() = surveyId

    fun name() = surveyName

    /** As the server writes it, e.g. "Dec 31, 2026". */
    fun expiresOn() = expires

    override fun type() = "Survey"
}
