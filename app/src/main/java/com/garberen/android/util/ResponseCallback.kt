package com.garberen.android.util

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Untyped, so handlers must cast the body. An HTTP error still goes to successHandler; only
 * network or conversion failures reach failureHandler.
 */
class ResponseCallback(
    private val successHandler: (Response<*>) -> Unit,
    private val failureHandler: (Throwable) -> Unit
) : Callback<Any> {
    override fun onResponse(call: Call<Any>?, response: Response<Any>) {
        successHandler(response)
    }

    override fun onFailure(call: Call<Any>?, t: Throwable) {
        failureHandler(t)
    }
}
