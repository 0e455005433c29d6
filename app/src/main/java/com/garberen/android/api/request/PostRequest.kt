package com.garberen.android.api.request

import com.garberen.android.api.ApiRequest
import com.garberen.android.api.ApiRequest.ApiHandler
import com.garberen.android.api.ApiRequest.HttpMethod

/** Sends a form's fields to path; what it creates is listed in users/current.json, which is not cached. */
class PostRequest(path: String, fields: Map<String, Any>, handler: ApiHandler) : ApiRequest(path, HttpMethod.POST, handler) {
    init {
        fields.forEach { (name, value) -> params.put(name, value) }
    }
}
