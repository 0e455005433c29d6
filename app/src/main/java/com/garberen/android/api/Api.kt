/*
 * Builds one shared Retrofit instance on first request, using Gson conversion and an OkHttp client
 * carrying a logging interceptor and a header interceptor. reset drops the instance, so the next
 * retrofit call rebuilds it and picks up a changed endpoint.
 */
package com.garberen.android.api

import com.garberen.android.Application
import com.garberen.android.util.GsonProvider
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The factory and configuration points for setting up communication with the API server.
 */
object Api {

  private var retrofit: Retrofit? = null

  @JvmStatic
  fun retrofit(): Retrofit {

    if (retrofit == null) {
      retrofit = Retrofit.Builder()
        .baseUrl(getBaseUrl())
        .client(createHttpClient())
        .addConverterFactory(GsonConverterFactory.create(GsonProvider.gson()))
        .build()
    }

    return retrofit!!
  }

  @JvmStatic
  fun reset() {
    retrofit = null
  }

  private fun getBaseUrl(): String {
    // Retrofit rejects base URLs not ending in a slash, so the stored endpoint must end with one
    // for this join to work.
    return Application.getInstance().baseEndpoint + "api/"
  }

  private fun createHttpClient(): OkHttpClient {
    val logger = HttpLoggingInterceptor()
    logger.level = HttpLoggingInterceptor.Level.NONE

    val builder = OkHttpClient.Builder()
    builder.addInterceptor(logger)
    builder.addInterceptor(HeaderInterceptor)

    return builder.build()
  }
}
