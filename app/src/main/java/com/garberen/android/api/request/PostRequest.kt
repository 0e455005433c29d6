package com.garberen.android.api.request

import com.garberen.android.api.ApiRequest
import com.garberen.android.api.ApiRequest.ApiHandler
import com.garberen.android.api.ApiRequest.HttpMethod

/**
 * Sends a form's fields to path; stalePaths names the cached lists that what it creates makes stale
 * (what it creates in users/current.json needs none: that is not cached).
 */
class PostRequest(path: String, fields: Map<String, Any>, handler: ApiHandler, stalePaths: Array<String> = emptyArray())
    : ApiRequest(path, HttpMethod.POST, handler) {
    init {
        // fields is a map, so no name is put twice; stalePaths replaces the empty default, and an
        // empty array drops nothing.
        fields.forEach { (name, value) -> params.put(name, value) }
        cachePaths = stalePaths
    }
}
