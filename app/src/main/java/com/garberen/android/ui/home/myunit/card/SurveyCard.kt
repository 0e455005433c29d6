/*
 * Inflates a survey card into the given layout and fills in the survey's name and expiry text. Its
 * start button passes the survey id to the caller's callback.
 */
package com.garberen.android.ui.home.myunit.card

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.garberen.android.AppResources.Id
import com.garberen.android.model.SurveyCardData
import com.garberen.android.util.inflateView
import com.garberen.canvas.R

object SurveyCard {

    fun addSurvey(surveyCardData: SurveyCardData, linearLayout: LinearLayout, onStartClick: (String) -> Unit) {
        val card = linearLayout.inflateView(R.layout.my_unit_card_survey)
        linearLayout.addView(card)

        card.findViewById<TextView>(Id.surveyCardName).text = surveyCardData.name
        card.findViewById<TextView>(Id.surveyCardDueBy).text = surveyCardData.expiresOn
        card.findViewById<Button>(Id.surveyCardStartButton).setOnClickListener(
            SurveyStartClickListener(onStartClick, surveyCardData)
        )
    }

    class SurveyStartClickListener(
        private val onStartClick: (String) -> Unit,
        private val surveyCardData: SurveyCardData
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            // A null surveyId makes the click do nothing, so onStartClick only ever receives a
            // non-null id.
            surveyCardData.surveyId?.let(onStartClick)
        }
    }
}
