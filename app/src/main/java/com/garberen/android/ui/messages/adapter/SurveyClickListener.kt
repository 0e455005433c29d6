/*
 * Opens SurveyActivity for the bound survey's id on a tap, using the captured row's context to
 * build and start the intent.
 */
package com.garberen.android.ui.messages.adapter

import android.view.View
import com.garberen.android.model.messagable.SurveyMessagable
import com.garberen.android.ui.survey.SurveyActivity

class SurveyClickListener(private val itemView: View, private val survey: SurveyMessagable) : View.OnClickListener {
    override fun onClick(view: View) {
        itemView.context.startActivity(SurveyActivity.createIntent(itemView.context, survey.id()))
    }
}
