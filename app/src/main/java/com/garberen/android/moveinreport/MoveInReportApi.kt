/*
 * Retrofit interface for a move-in report: fetching it, finalizing it, and acting on its rooms,
 * items and attachments. create builds the implementation from the shared Api.retrofit() instance,
 * and each method returns a Call that the caller must execute or enqueue. Every method except
 * finalizeMoveInReport returns a MoveInReportResponse, so the caller receives the report inside
 * the reply. finalizeMoveInReport returns the generic ApiResponse.
 */
package com.garberen.android.moveinreport

import com.google.gson.annotations.SerializedName
import com.garberen.android.api.Api
import com.garberen.android.api.ApiResponse
import com.garberen.android.model.MoveInReport
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface MoveInReportApi {

    /**
     * moveInReport is nullable, so a reply without a move_in_report key leaves it null instead of
     * failing.
     */
    data class MoveInReportResponse(
            @SerializedName("success") var success: Boolean,
            @SerializedName("move_in_report") var moveInReport: MoveInReport?)

    companion object {
        fun create(): MoveInReportApi = Api.retrofit().create(MoveInReportApi::class.java)
    }

    /**
     * Retrofit replaces {id} with the argument and URL-encodes it.
     */
    @GET("move_in_reports/{id}")
    fun fetchMoveInReport(@Path(value = "id") id: String): Call<MoveInReportResponse>

    @POST("move_in_reports/{moveInReportId}/finalize")
    fun finalizeMoveInReport(
            @Path(value = "moveInReportId") moveInReportId: String,
            @Body finalizeMoveInReportBody: RequestBody
    ): Call<ApiResponse>

    /**
     * issueText is nullable, while id and hasIssue are required.
     */
    data class CompletedMoveInReportRoomItem(
        @SerializedName("id") val id: String,
        @SerializedName("issue_text") val issueText: String?,
        @SerializedName("has_issue") val hasIssue: Boolean)

    /**
     * Body type shared by completeRoom, saveRoom and duplicateRoom. Its items go under the key
     * move_in_report_items.
     */
    data class CompletedMoveInReportRoom(@SerializedName("move_in_report_items") val moveInReportItems: List<CompletedMoveInReportRoomItem>)

    @POST("move_in_report_rooms/{id}/complete")
    fun completeRoom(@Path(value = "id") id: String, @Body room: CompletedMoveInReportRoom): Call<MoveInReportResponse>

    @DELETE("move_in_report_items/{moveInReportItemId}/remove_attachment/{attachment_id}")
    fun removeAttachment(
            @Path(value = "moveInReportItemId") moveInReportItemId: String,
            @Path(value = "attachment_id") attachmentId: String): Call<MoveInReportResponse>

    @POST("move_in_report_items/{moveInReportItemId}/add_attachment/{attachment_id}")
    fun addAttachment(
            @Path(value = "moveInReportItemId") moveInReportItemId: String,
            @Path(value = "attachment_id") attachmentId: String,
            @Body body: RequestBody): Call<MoveInReportResponse>

    /**
     * This is the only room call that sends no body.
     */
    @POST("move_in_report_rooms/{id}/skip")
    fun skipRoom(@Path(value = "id") id: String): Call<MoveInReportResponse>

    @POST("move_in_report_rooms/{id}/save")
    fun saveRoom(@Path(value = "id") id: String, @Body body: CompletedMoveInReportRoom): Call<MoveInReportResponse>

    @POST("move_in_report_rooms/{id}/duplicate")
    fun duplicateRoom(@Path(value = "id") id: String, @Body body: CompletedMoveInReportRoom): Call<MoveInReportResponse>
}
