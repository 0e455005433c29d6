package com.garberen.android.api

/**
 * The Retrofit services' plain answer, {"success": …, "message": …}: the same body as MessageResponse.
 */
typealias ApiResponse = MessageResponse
