package com.garberen.android.ui.home.myunit.card

import android.support.annotation.StringRes
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.request.PostRequest
import com.garberen.android.model.MaintenanceReview
import com.garberen.android.util.inflateView
import com.garberen.android.util.showErrorToast
import com.garberen.android.util.showToast
import com.garberen.canvas.R
import org.json.JSONObject

object MaintenanceReviewCard {

    /**
     * Adds a card asking to rate a finished request. The root's tag is "MaintenanceReviewCard" and
     * R.id.maintenanceReviewIdHolder's tag the review id, by which HomeActivity keeps the input
     * across redraws. Submit or dismiss removes the card once the server agrees.
     */
    fun addMaintenanceReview(review: MaintenanceReview, linearLayout: LinearLayout) {
        val card = linearLayout.inflateView(R.layout.my_unit_card_maintenance_review)
        linearLayout.addView(card)
        card.findViewById<View>(R.id.maintenanceReviewIdHolder).tag = review.id
        card.findViewById<TextView>(R.id.maintenanceReviewCardSummary).text = review.summary
        val ratingBar = card.findViewById<RatingBar>(R.id.maintenanceReviewCardRatingBar)
        val feedback = card.findViewById<EditText>(R.id.maintenanceReviewCardAdditionalFeedbackInput)

        // Posts to maintenance_reviews/<id>/<action>.json, e.g. review 42 with "submit" gives
        // "maintenance_reviews/42/submit.json".
        fun send(action: String, fields: Map<String, Any>, @StringRes done: Int) {
            PostRequest("maintenance_reviews/${review.id}/$action.json", fields, object : ApiRequest.ApiHandler {
                override fun onSuccess(jsonResult: JSONObject) {
                    card.context.showToast(done)
                    // The card is removed only on success. On failure it stays, with the rating
                    // and feedback still entered.
                    linearLayout.removeView(card)
                }

                override fun onFailure(statusCode: Int?, message: String?, request: ApiRequest?, result: JSONObject?) {
                    card.context.showErrorToast(message)
                }
            }).execute()
        }
        card.findViewById<View>(R.id.maintenanceReviewCardSubmitButton).setOnClickListener {
            // The rating is cut to a whole number, e.g. 3.5 stars is sent as 3. Empty feedback is
            // sent as an empty string.
            send("submit", mapOf("rating" to ratingBar.rating.toInt(), "feedback" to feedback.text.toString()),
                R.string.maintenance_review_submitted)
        }
        card.findViewById<View>(R.id.maintenanceReviewCardDismissButton).setOnClickListener {
            // Dismiss posts no fields, only the action in the path.
            send("dismiss", emptyMap(), R.string.maintenance_review_dismissed)
        }
    }
}
