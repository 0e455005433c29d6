package com.garberen.android.api.request.authorizedentrants

import com.garberen.android.api.ApiRequest
import com.garberen.android.api.ApiRequest.ApiHandler
import com.garberen.android.api.ApiRequest.HttpMethod

/** Deletes an authorized entrant of the resident (same shape as the guests' DeleteRequest). */
class DeleteRequest(id: String, handler: ApiHandler) : ApiRequest("authorized_entrants/$id.json", HttpMethod.DELETE, handler)
