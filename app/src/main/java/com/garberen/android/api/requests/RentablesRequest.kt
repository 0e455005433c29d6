package com.garberen.android.api.requests

import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RetryableResponseHandler

/** The building's rentables, under "rentables". */
class RentablesRequest(handler: RetryableResponseHandler) : ApiRequest("rentables.json", ApiRequest.HttpMethod.GET, handler)
