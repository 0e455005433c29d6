package com.garberen.android.api.reservations

import com.garberen.android.api.ApiRequest
import com.garberen.android.api.ApiRequest.ApiHandler
import com.garberen.android.api.ApiRequest.HttpMethod

/** Cancels one of the resident's reservations. */
class DeleteReservationRequest(reservationId: String?, handler: ApiHandler) :
    ApiRequest("reservations/$reservationId.json", HttpMethod.DELETE, handler)
