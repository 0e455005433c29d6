/*
 * Models a survey question and its choices so they can be passed as parcels, and turns a
 * SurveyAnswer into the Answer form sent back. Question writes its scalar fields, then the choice
 * count, then each Choice inline. CREATOR must read them back in exactly that order, or every
 * later field shifts.
 */
package com.garberen.android.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One survey question (Gson); questionType is "range", "free_text", "multiple_choice" or
 * "multiple_select". Written to a parcel inline, so CREATOR reads the fields in writeToParcel's order.
 */
class Question(
    val id: String,
    val text: String,
    val questionType: String,
    val progress: Int,
    val nextQuestionId: String?,
    val minValue: Int,
    val maxValue: Int,
    val choices: List<Choice>
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Question> {
        /**
         * Kotlin evaluates these arguments left to right, so the reads follow writeToParcel's
         * order. List(n) then reads the n choices after the count; two choices mean a count of 2,
         * then four strings.
         */
        override fun createFromParcel(parcel: Parcel) = Question(parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readInt(), parcel.readString(), parcel.readInt(), parcel.readInt(),
            List(parcel.readInt()) { Choice.CREATOR.createFromParcel(parcel) })

        override fun newArray(size: Int): Array<Question?> = arrayOfNulls(size)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(text)
        parcel.writeString(questionType)
        parcel.writeInt(progress)
        parcel.writeString(nextQuestionId)
        parcel.writeInt(minValue)
        parcel.writeInt(maxValue)
        // The count goes first so CREATOR knows how many choices to read.
        parcel.writeInt(choices.size)
        choices.forEach { it.writeToParcel(parcel, 0) }
    }

    override fun describeContents() = 0
}

class Choice(val id: String, val text: String) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Choice> {
        override fun createFromParcel(parcel: Parcel) = Choice(parcel.readString(), parcel.readString())

        override fun newArray(size: Int): Array<Choice?> = arrayOfNulls(size)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(text)
    }

    override fun describeContents() = 0
}

/** The wire form of a SurveyAnswer: a value (range, free text) or the chosen choices' ids. */
class Answer private constructor(val questionId: String, val value: String?, val choiceIds: List<String>?) {
    /**
     * Range and free-text answers set only value, and multiple-choice and multiple-select answers
     * set only choiceIds. For example, a range of 3 gives value "3" with null choiceIds. Any other
     * subtype leaves both null.
     */
    constructor(answer: SurveyAnswer) : this(answer.questionId,
        when (answer) {
            is SurveyAnswer.RangeAnswer -> answer.value.toString()
            is SurveyAnswer.FreeTextAnswer -> answer.text
            else -> null
        },
        when (answer) {
            is SurveyAnswer.MultipleChoiceAnswer -> listOf(answer.choice.id)
            is SurveyAnswer.MultipleSelectAnswer -> answer.choices.map { it.id }
            else -> null
        })
}
