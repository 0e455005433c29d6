/*
 * Declares Retrofit endpoints to fetch a survey and to submit a SurveySubmission for it, with the
 * id substituted into each path. Fetching decodes into SurveyResponse, a success flag plus the
 * survey, while submitting decodes into ApiResponse. createApi builds both from Api's Retrofit
 * instance.
 */
package com.garberen.android.surveys

import com.google.gson.annotations.SerializedName
import com.garberen.android.api.Api
import com.garberen.android.api.ApiResponse
import com.garberen.android.model.Survey
import com.garberen.android.model.SurveySubmission
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface SurveysApi {

    data class SurveyResponse(
            @SerializedName("success") val success: Boolean,
            @SerializedName("survey") val survey: Survey)

    @GET("surveys/{id}")
    fun getSurvey(@Path("id") id: String) : Call<SurveyResponse>

    @POST("surveys/{id}/submit")
    fun submitSurvey(@Path("id") id: String, @Body survey: SurveySubmission) : Call<ApiResponse>

    companion object {
        fun createApi(): SurveysApi {
            return Api.retrofit().create(SurveysApi::class.java)
        }
    }
}
