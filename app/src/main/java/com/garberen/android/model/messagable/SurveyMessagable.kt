package com.garberen.android.model.messagable

import com.garberen.android.model.optCalendar
import com.garberen.android.util.Util
import org.json.JSONObject

class SurveyMessagable(json: JSONObject) : Messagable {
    private val surveyId: String = json.getString("id")
    private val surveyName: String = json.optString("name")
    private val expires: String = json.optCalendar("expires_on")?.let(Util::formatDate).orEmpty()

    fun id() = surveyId

    fun name() = surveyName

    /** "Mar 5, 2019"; empty for a survey that does not expire. */
    fun expiresOn() = expires

    override fun type() = "Survey"
}
