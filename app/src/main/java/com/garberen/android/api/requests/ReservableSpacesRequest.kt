package com.garberen.android.api.requests

import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RetryableResponseHandler

/** The building's reservable spaces, under "reservable_spaces". */
class ReservableSpacesRequest(handler: RetryableResponseHandler) :
        ApiRequest("reservable_spaces.json", ApiRequest.HttpMethod.GET, handler)
