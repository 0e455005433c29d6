package com.garberen.android.api.requests

import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RetryableResponseHandler

/** The signed-in resident's own posts ("community_posts"); not cached. */
class MyPostsRequest(handler: RetryableResponseHandler) :
        ApiRequest("community_posts/mine.json", ApiRequest.HttpMethod.GET, 0L, handler)
