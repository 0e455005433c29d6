/*
 * Marks a thread read on the server, then drops cached thread lists.
 */
package com.garberen.android.messages

import com.garberen.android.api.ApiRequest

class MarkThreadRead(parentMessageId: String?, handler: ApiRequest.ApiHandler) :
        ApiRequest("message_threads/mark_read.json", ApiRequest.HttpMethod.POST, handler) {
    init {
        // A null id leaves message_id out of the body.
        params.put("message_id", parentMessageId)
        cachePaths = arrayOf("message_threads.json")
    }
}
