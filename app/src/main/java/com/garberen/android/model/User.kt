/*
 * Parses one JSON object into the signed-in resident's model, reading every field eagerly in the
 * constructor. Keys read with get (id and building) throw a JSONException when absent, so the
 * whole User fails. Keys read with opt fall back to empty strings, zero, empty collections or
 * null. Nested card objects go through the shared Gson instance, while list sections go through
 * parseList helpers. messageUnreadCount is the only var, so it is the one field that can change
 * after parsing.
 */
package com.garberen.android.model

import com.garberen.android.util.GsonProvider
import org.json.JSONObject

/**
 * The signed-in resident as users/current.json gives them: profile, the features their building
 * has turned on, what My Unit shows, and their building.
 */
class User(json: JSONObject) {

    val id: String = json.getString("id")
    val username: String = json.optString("username")
    val email: String = json.optString("email")
    val name: String = json.optString("name")
    val phone: String = json.optString("phone")
    val displayName: String = json.optString("display_name")
    val address: String = json.optString("address")
    /**
     * A null from optNullableString becomes an empty string, so avatarUrl is never null.
     */
    val avatarUrl: String = json.optNullableString("avatar_url") ?: ""
    val paymentsUrl: String = json.optString("payments_url")
    var messageUnreadCount: Int = json.optInt("message_unread_count")
    /**
     * Defaults to true when the key is missing.
     */
    val pushNotifications: Boolean = json.optBoolean("push_notifications", true)

    /**
     * A missing features array gives an empty set, and a repeated key collapses into one entry.
     */
    private val features: Set<String> = json.optJSONArray("features")
            ?.let { array -> (0 until array.length()).map { array.getString(it) }.toSet() }
            ?: emptySet()

    /**
     * Exact, case-sensitive membership; every key is false when features was absent.
     */
    fun hasFeature(key: String): Boolean = key in features

    /**
     * Each of these four stays null when its key is missing or is not a JSON object.
     */
    val survey: SurveyCardData? = json.optGson("survey", SurveyCardData::class.java)
    val leaseRenewal: LeaseRenewal? = json.optGson("lease_renewal", LeaseRenewal::class.java)
    val moveInReport: MoveInReport? = json.optGson("move_in_report", MoveInReport::class.java)
    val rentCardData: RentCardData? = json.optGson("rent_card_data", RentCardData::class.java)

    val maintenanceReviews: List<MaintenanceReview> = json.parseList("maintenance_reviews", ::MaintenanceReview)
    val visitors: List<Visitor> = json.parseList("visitors", ::Visitor)
    val authorizedEntrants: List<AuthorizedEntrant> = json.parseList("authorized_entrants", ::AuthorizedEntrant)
    /**
     * Reservations use Reservation.parseList with an empty JSONArray as the fallback, instead of
     * the parseList extension used by the other lists.
     */
    val reservations: List<Reservation> = Reservation.parseList(json.optJSONArray("reservations") ?: org.json.JSONArray())
    val userRentables: List<UserRentable> = json.parseList("user_rentables", ::UserRentable)
    val maintenanceRequests: List<MaintenanceRequest> = json.parseList("maintenance_requests", ::MaintenanceRequest)
    val packages: List<Package> = json.parseList("packages", ::Package)

    /**
     * building is required: getJSONObject throws when the key is missing.
     */
    val building: Building = Building(json.getJSONObject("building"))

    /**
     * Round-trips through text: the org.json object is written out with toString, and Gson parses
     * that string into type.
     */
    private fun <T> JSONObject.optGson(key: String, type: Class<T>): T? =
            optJSONObject(key)?.let { GsonProvider.gson().fromJson(it.toString(), type) }
}
