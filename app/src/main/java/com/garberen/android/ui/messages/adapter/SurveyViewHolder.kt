/*
 * Fills the survey header card with the survey's name and expiry text, and makes the whole card
 * open that survey through SurveyClickListener.
 */
package com.garberen.android.ui.messages.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import com.garberen.android.model.messagable.SurveyMessagable
import kotlinx.android.synthetic.main.messagable_survey_card_layout.view.*

class SurveyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(survey: SurveyMessagable) {
        itemView.surveyMessagableName.text = survey.name()
        itemView.surveyMessagableExpiresOn.text = survey.expiresOn()
        // Each bind replaces the earlier listener, so a recycled card opens the survey it
        // currently shows.
        itemView.setOnClickListener(SurveyClickListener(itemView, survey))

    }
}
