/*
 * Fetches the deals list and deal categories from deals.json with a GET and passes both to the
 * caller's callback. fetchDeals wraps the two callbacks in a DealsHandler, builds the request
 * around it and executes it. The base ApiRequest then calls onSuccess with the response object, or
 * onFailure with the error details, and the handler forwards to the matching callback.
 */
package com.garberen.android.deals

import com.google.gson.reflect.TypeToken
import com.garberen.android.api.ApiRequest
import com.garberen.android.model.Deal
import com.garberen.android.model.DealCategory
import com.garberen.android.util.GsonProvider
import org.json.JSONObject

class DealsRequest(handler: ApiRequest.ApiHandler) : ApiRequest("deals.json", ApiRequest.HttpMethod.GET, handler) {
    companion object {
        /**
         * Subclassing TypeToken keeps the List element type at runtime, so Gson builds Deal and
         * DealCategory objects rather than untyped maps.
         */
        class DealListTypeToken : TypeToken<List<Deal>>()
        class CategoryListTypeToken : TypeToken<List<DealCategory>>()

        class DealsHandler(
                private val success: (List<Deal>, List<DealCategory>) -> Unit,
                private val failure: (statusCode: Int?, message: String?, request: ApiRequest?, result: JSONObject?) -> Unit)
            : ApiRequest.ApiHandler {
            override fun onSuccess(jsonResult: JSONObject) {
                // Both arrays are turned back into strings for Gson. getJSONArray throws if
                // "deals" or "categories" is missing or is not an array, and then success is not
                // called.
                val dealsJson = jsonResult.getJSONArray("deals").toString()
                val categoriesJson = jsonResult.getJSONArray("categories").toString()
                success(
                        GsonProvider.gson().fromJson(dealsJson, DealListTypeToken().type),
                        GsonProvider.gson().fromJson(categoriesJson, CategoryListTypeToken().type)
                )
            }

            override fun onFailure(
                    statusCode: Int?,
                    message: String?,
                    request: ApiRequest?,
                    result: JSONObject?) {
                failure(statusCode, message, request, result)
            }
        }

        fun fetchDeals(
                success: (List<Deal>, List<DealCategory>) -> Unit,
                failure: (statusCode: Int?, message: String?, request: ApiRequest?, result: JSONObject?) -> Unit) {
            DealsRequest(DealsHandler(success, failure)).execute()
        }
    }
}
