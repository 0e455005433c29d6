package com.garberen.android.messages

import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RetryableResponseHandler
import com.garberen.android.model.MessageThread

/** Adds a message to a thread the server knows; the answer holds just that message ("message"). */
class SendThreadReply(thread: MessageThread, text: String, handler: RetryableResponseHandler) :
        ApiRequest("message_threads/reply.json", ApiRequest.HttpMethod.POST, handler) {
    init {
        // The thread is addressed by its first message's id, not by its own id.
        params.put("message_id", thread.parentMessageId)
        params.put("reply_text", text)
        // This is the path MessageThreadsRequest fetches.
        cachePaths = arrayOf("message_threads.json")
    }
}
