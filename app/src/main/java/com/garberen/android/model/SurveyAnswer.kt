/*
 * Defines the kinds of answer a survey can produce. Each kind is a Parcelable data class that
 * pairs the answer value with the id of the question it answers. Every subtype writes its value
 * first and questionId last, and its CREATOR reads in the same order. The base class writes no
 * subtype marker, so a reader must already know which subtype's CREATOR to call.
 */
package com.garberen.android.model

import android.os.Parcel
import android.os.Parcelable

sealed class SurveyAnswer constructor(open val questionId: String) : Parcelable {

    data class RangeAnswer(val value: Int, override val questionId: String) : SurveyAnswer(questionId) {

        companion object CREATOR : Parcelable.Creator<RangeAnswer> {
            override fun createFromParcel(parcel: Parcel): RangeAnswer = RangeAnswer(
                parcel.readInt(),
                parcel.readString()
            )

            override fun newArray(size: Int): Array<RangeAnswer?> = arrayOfNulls(size)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(value)
            parcel.writeString(questionId)
        }

        override fun describeContents(): Int = 0
    }

    data class FreeTextAnswer(val text: String, override val questionId: String) : SurveyAnswer(questionId) {

        companion object CREATOR : Parcelable.Creator<FreeTextAnswer> {
            override fun createFromParcel(parcel: Parcel): FreeTextAnswer = FreeTextAnswer(
                parcel.readString(),
                parcel.readString()
            )

            override fun newArray(size: Int): Array<FreeTextAnswer?> = arrayOfNulls(size)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The order here, text and then questionId, must match the reads in createFromParcel
            // above.
            parcel.writeString(text)
            parcel.writeString(questionId)
        }

        override fun describeContents(): Int = 0
    }

    data class MultipleSelectAnswer(val choices: List<Choice>, override val questionId: String)
        : SurveyAnswer(questionId) {

        companion object CREATOR : Parcelable.Creator<MultipleSelectAnswer> {
            override fun createFromParcel(parcel: Parcel): MultipleSelectAnswer {
                // The choice count is read first because it comes before the choices in the
                // parcel; repeat then reads exactly that many Choice records before questionId.
                val size = parcel.readInt()
                return MultipleSelectAnswer(
                    mutableListOf<Choice>().apply {
                        repeat(size) { add(Choice.CREATOR.createFromParcel(parcel)) }
                    },
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<MultipleSelectAnswer?> = arrayOfNulls(size)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.run {
                // Writing the size first tells createFromParcel how many choices to read; an empty
                // list writes 0 and reads back as an empty list.
                writeInt(choices.size)
                choices.forEach { it.writeToParcel(this, 0) }
                writeString(questionId)
            }
        }

        override fun describeContents(): Int = 0
    }

    data class MultipleChoiceAnswer(val choice: Choice, override val questionId: String)
        : SurveyAnswer(questionId) {

        companion object CREATOR: Parcelable.Creator<MultipleChoiceAnswer> {
            /**
             * The Choice fields are read straight off the parcel with no length prefix, so this
             * depends on Choice reading exactly what its writeToParcel wrote.
             */
            override fun createFromParcel(parcel: Parcel) : MultipleChoiceAnswer = MultipleChoiceAnswer(
                Choice.CREATOR.createFromParcel(parcel),
                parcel.readString()
            )

            override fun newArray(size: Int): Array<MultipleChoiceAnswer?> = arrayOfNulls(size)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            choice.writeToParcel(parcel, 0)
            parcel.writeString(questionId)
        }

        override fun describeContents(): Int = 0
    }
}
