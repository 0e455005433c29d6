/*
 * Gson-mapped rent card value and due date; either may be absent.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

data class RentCardData(
    @SerializedName("value")
    val value: String?,

    @SerializedName("due_as_of")
    val dueAsOf: String?
)
