package com.garberen.android.maintenance

import com.garberen.android.api.ApiRequest

/**
 * Posts a reply to one maintenance request; the id is spliced into the path unescaped.
 */
class MaintenanceReplyRequest(maintenanceRequestId: String,
                              replyText: String,
                              handler: ApiRequest.ApiHandler) :
        ApiRequest("maintenance_requests/$maintenanceRequestId/reply.json", ApiRequest.HttpMethod.POST, handler) {

    init {
        // Sent under the "reply_text" key in the request params.
        params.put("reply_text", replyText)
        // The reply may start the request's thread, which the thread list then shows.
        cachePaths = arrayOf("message_threads.json")
    }
}
