package com.garberen.android.api.requests

import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RetryableResponseHandler

/** The building's bulletin board ("community_posts"); not cached, so a refresh shows new posts. */
class CommunityPostsRequest(handler: RetryableResponseHandler) :
        ApiRequest("community_posts.json", ApiRequest.HttpMethod.GET, 0L, handler)
