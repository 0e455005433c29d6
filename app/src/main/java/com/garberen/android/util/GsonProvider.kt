/*
 * Hands out one shared Gson instance, built on first use, that maps fields to lower-case
 * underscore JSON names.
 */
package com.garberen.android.util

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonProvider {
    private val gson by lazy {
        val builder = GsonBuilder()
        // For example, a field userName is read from and written as user_name.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        builder.create()
    }

    @JvmStatic
    fun gson(): Gson {
        return gson
    }
}
