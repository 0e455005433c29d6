package com.garberen.android.model

/**
 * An open lease renewal offer: the terms to choose from and the date to answer by.
 */
data class LeaseRenewal(val id: String, val dueBy: String?, val termOptions: List<TermOption>) {

    /**
     * A data class, so two options with the same id and label are equal.
     */
    data class TermOption(val id: String, val label: String)
}
