/*
 * Holds a survey with its questions; Gson maps it from JSON, and it is Parcelable so it can move
 * between Android components. writeToParcel writes the fields in a fixed order, with the question
 * count before the questions. createFromParcel reads them back in that same order, so the two
 * methods must change together.
 */
package com.garberen.android.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Survey(
    @SerializedName("id")
    val id: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("introduction")
    val introduction: String?,

    @SerializedName("first_question_id")
    val firstQuestionId: String,

    @SerializedName("max_progress")
    val maxProgress: Int,

    @SerializedName("questions")
    val questions: List<Question>
) : Parcelable {

    /**
     * A null introduction and an empty one both count as absent.
     */
    val hasIntroduction: Boolean get() = !introduction.isNullOrEmpty()

    /**
     * first throws NoSuchElementException when no question has this id.
     */
    fun findQuestion(questionId: String): Question = questions.first { it.id == questionId }

    companion object CREATOR : Parcelable.Creator<Survey> {
        override fun createFromParcel(parcel: Parcel): Survey = Survey(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            mutableListOf<Question>().apply {
                // The count written before the questions tells how many Question records to read.
                repeat(parcel.readInt()) { add(Question.CREATOR.createFromParcel(parcel)) }
            }
        )

        override fun newArray(size: Int): Array<Survey?> = arrayOfNulls(size)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(introduction)
        parcel.writeString(firstQuestionId)
        parcel.writeInt(maxProgress)
        parcel.writeInt(questions.size)
        questions.forEach { it.writeToParcel(parcel, 0) }
    }

    override fun describeContents(): Int = 0
}
