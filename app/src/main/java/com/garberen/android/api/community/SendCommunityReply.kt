package com.garberen.android.api.community

import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RetryableResponseHandler
import com.garberen.android.model.messagable.CommunityPost

/**
 * Replies to a post's author; the server starts the conversation when there is none yet and
 * answers with the whole thread ("message_thread").
 */
class SendCommunityReply(post: CommunityPost, text: String, handler: RetryableResponseHandler) :
        ApiRequest("community_posts/${post.id}/reply.json", ApiRequest.HttpMethod.POST, handler) {
    init {
        params.put("reply_text", text)
        // A reply can start or extend a thread, so the cached thread list is dropped once the
        // reply succeeds.
        cachePaths = arrayOf("message_threads.json")
    }
}
