package com.garberen.android.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the app and device headers, the session token among them, with every API call.
 */
object HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        // header() replaces any existing value under that name, so these values win over headers
        // set on the call itself.
        DeviceHeaders.getHeaders().forEach { (name, value) -> builder.header(name, value) }
        return chain.proceed(builder.build())
    }
}
