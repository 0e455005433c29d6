package com.garberen.android.messages

import com.garberen.android.api.ApiRequest

/** One thread with its messagable and messages ("message_thread"), by its first message's id; never cached. */
class FetchThread(messageId: String, handler: ApiRequest.ApiHandler) :
        ApiRequest("message_threads/$messageId.json", ApiRequest.HttpMethod.GET, 0L, handler)
