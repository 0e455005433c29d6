/*
 * Archives one message thread with a POST that carries the thread's id as message_id, and reports
 * only success or failure back to the caller. archiveThread builds the request with an
 * ArchiveHandler that wraps the two callbacks, then executes it.
 */
package com.garberen.android.messages

import com.garberen.android.api.ApiRequest
import com.garberen.android.model.MessageThread
import org.json.JSONObject

class ArchiveThreadRequest(messageThread: MessageThread,
                           handler: ApiRequest.ApiHandler): ApiRequest("message_threads/archive.json", ApiRequest.HttpMethod.POST, 0L, handler) {
    init {
        params.put("message_id", messageThread.id)
        // Names message_threads.json, which is the same path that MessageThreadsRequest fetches.
        cachePaths = arrayOf("message_threads.json")
    }

    companion object {
        class ArchiveHandler(
                private val success: () -> Unit,
                private val failure: (statusCode: Int?, message: String?, request: ApiRequest?, result: JSONObject?) -> Unit)
            : ApiRequest.ApiHandler {
            /**
             * The response JSON is never read, so any successful reply calls success with no
             * arguments.
             */
            override fun onSuccess(jsonResult: JSONObject) {
                success()
            }

            override fun onFailure(
                    statusCode: Int?,
                    message: String?,
                    request: ApiRequest?,
                    result: JSONObject?) {
                // The failure details are passed through unchanged, and any of them may be null.
                failure(statusCode, message, request, result)
            }
        }

        fun archiveThread(
                messageThread: MessageThread,
                success: () -> Unit,
                failure: (statusCode: Int?, message: String?, request: ApiRequest?, result: JSONObject?) -> Unit) {
            ArchiveThreadRequest(
                    messageThread,
                    ArchiveHandler(success, failure)
            ).execute()
        }
    }
}
