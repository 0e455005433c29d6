package com.garberen.android.api.request

import com.garberen.android.api.ApiRequest
import com.garberen.android.api.ApiRequest.ApiHandler
import com.garberen.android.api.ApiRequest.HttpMethod

/** Deletes a guest (visitor) of the resident. */
class DeleteRequest(id: String, handler: ApiHandler) : ApiRequest("visitors/$id.json", HttpMethod.DELETE, handler)
