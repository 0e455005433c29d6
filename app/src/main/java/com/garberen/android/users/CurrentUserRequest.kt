/*
 * Sends a GET to users/current.json and hands either the JSON result or the failure details to
 * caller-supplied lambdas. fetchCurrentUser wraps those lambdas in an ApiHandler and executes the
 * request at once, passing the result on without parsing it.
 */
package com.garberen.android.users

import com.garberen.android.api.ApiRequest
import com.garberen.android.api.ApiRequest.ApiHandler
import com.garberen.android.api.ApiRequest.HttpMethod
import org.json.JSONObject

class CurrentUserRequest(handler: ApiHandler) : ApiRequest("users/current.json", HttpMethod.GET, 0, handler) {
    companion object {
        /**
         * The success lambda gets the raw JSONObject from the handler.
         */
        fun fetchCurrentUser(
                success: (JSONObject) -> Unit,
                failure: (Int?, String?, ApiRequest, JSONObject?) -> Unit) {
            val request = CurrentUserRequest(object : ApiHandler {
                override fun onSuccess(jsonResult: JSONObject) {
                    success(jsonResult)
                }

                // The failed request is non-null here, so callers can re-send it.
                override fun onFailure(statusCode: Int?, message: String?, failedRequest: ApiRequest, response: JSONObject?) {
                    failure(statusCode, message, failedRequest, response)
                }
            })

            request.execute()
        }
    }
}
