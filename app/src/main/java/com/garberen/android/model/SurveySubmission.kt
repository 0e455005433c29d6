/*
 * Wraps the answers so Gson serializes them under an answers key.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

data class SurveySubmission(@SerializedName("answers") private val answers: List<Answer>)
