/*
 * Loads message threads from message_threads.json with a GET and turns each entry into a
 * MessageThread for the caller. fetchThreads wraps the callbacks in a ThreadsHandler, sets the
 * force-refresh flag on the request and then executes it. On failure, the handler forwards the
 * error details unchanged.
 */
package com.garberen.android.messages

import com.garberen.android.api.ApiRequest
import com.garberen.android.model.MessageThread
import org.json.JSONObject

class MessageThreadsRequest(handler: ApiRequest.ApiHandler) : ApiRequest("message_threads.json", ApiRequest.HttpMethod.GET, handler) {
    init {
        // Every request sends shallow as the string "true", not as a boolean.
        params.put("shallow", "true")
    }

    companion object {
        class ThreadsHandler(
                private val success: (List<MessageThread>) -> Unit,
                private val failure: (statusCode: Int?, message: String?, request: ApiRequest?, result: JSONObject?) -> Unit)
            : ApiRequest.ApiHandler {
            override fun onSuccess(jsonResult: JSONObject) {
                val messageThreadsJson = jsonResult.getJSONArray("message_threads")
                // Indices from 0 until length keep the array's order, so three objects give a
                // three-item list. An empty array still calls success with an empty list. A
                // missing "message_threads" key makes getJSONArray throw before success is called.
                success((0 until messageThreadsJson.length()).map {
                    MessageThread(messageThreadsJson.getJSONObject(it))
                })
            }

            override fun onFailure(
                    statusCode: Int?,
                    message: String?,
                    request: ApiRequest?,
                    result: JSONObject?) {
                failure(statusCode, message, request, result)
            }
        }

        fun fetchThreads(
                forceRefresh: Boolean,
                success: (List<MessageThread>) -> Unit,
                failure: (statusCode: Int?, message: String?, request: ApiRequest?, result: JSONObject?) -> Unit) {
            MessageThreadsRequest(
                    ThreadsHandler(success, failure))
                    .setForceRefresh(forceRefresh)
                    .execute()
        }
    }
}
