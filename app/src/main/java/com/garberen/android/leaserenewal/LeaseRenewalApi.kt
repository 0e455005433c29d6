/*
 * Retrofit interface for finalizing a lease renewal. create builds the implementation from the
 * shared Api.retrofit() instance, and the caller must execute or enqueue the returned Call.
 */
package com.garberen.android.leaserenewal

import com.garberen.android.api.Api
import com.garberen.android.api.ApiResponse
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface LeaseRenewalApi {

    companion object {
        fun create(): LeaseRenewalApi = Api.retrofit().create(LeaseRenewalApi::class.java)
    }

    @POST("lease_renewals/finalize")
    fun finalizeLeaseRenewal(
        @Query("lease_term_option_id") leaseTermOptionId: String,
        @Body finalizeLeaseRenewalBody: RequestBody
    ): Call<ApiResponse>
}
