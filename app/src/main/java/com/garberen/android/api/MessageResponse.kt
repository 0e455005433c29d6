/*
 * Models a success flag with an optional message, and exposes a converter from the shared Retrofit
 * instance for parsing raw response bodies into it.
 */
package com.garberen.android.api

import com.google.gson.annotations.SerializedName
import okhttp3.ResponseBody
import retrofit2.Converter

data class MessageResponse(@SerializedName("success") val success: Boolean,
                           @SerializedName("message") val message: String?) {

  companion object {

    fun getConverter(): Converter<ResponseBody, MessageResponse> {
      return Api.retrofit().responseBodyConverter(MessageResponse::class.java, arrayOfNulls(0))
    }
  }
}
