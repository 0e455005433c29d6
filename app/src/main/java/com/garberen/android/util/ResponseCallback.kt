package com.garberen.android.util

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Typed by the call's body. An HTTP error still goes to successHandler; only network or conversion
 * failures reach failureHandler.
 */
class ResponseCallback<T>(
    private val successHandler: (Response<T>) -> Unit,
    private val failureHandler: (Throwable) -> Unit
) : Callback<T> {
    override fun onResponse(call: Call<T>?, response: Response<T>) {
        successHandler(response)
    }

    override fun onFailure(call: Call<T>?, t: Throwable) {
        failureHandler(t)
    }
}
