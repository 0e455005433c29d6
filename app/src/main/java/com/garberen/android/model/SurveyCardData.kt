/*
 * Gson-mapped survey card holding the survey name, its expiry and the survey id, each possibly
 * absent.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

data class SurveyCardData (
    @SerializedName("name")
    val name: String?,

    @SerializedName("expires_on")
    val expiresOn: String?,

    @SerializedName("survey_id")
    val surveyId: String?
)
