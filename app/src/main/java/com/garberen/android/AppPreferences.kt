/*
 * Stores session and user values as strings, plus per-page visited flags, in one private
 * SharedPreferences file. The file is opened lazily through the application context. Every setter
 * goes through the edit helper, which applies changes without blocking. Getters read stored values
 * directly.
 */
package com.garberen.android

import android.content.Context
import android.content.SharedPreferences

object AppPreferences {
  /**
   * Opened on first read or write, so the application context must be available by then; the same
   * instance serves every later call.
   */
  private val preferences by lazy {
    appContext().getSharedPreferences("com.garberen.android.shared_preferences", Context.MODE_PRIVATE)
  }

  private fun appContext(): Context = Application.getAppContext()

  /**
   * Overloads edit with a lambda: it creates one editor, lets the recipe stage changes, then
   * applies them asynchronously, so a getter called right after already sees the new value in
   * memory.
   */
  private fun SharedPreferences.edit(recipe: (SharedPreferences.Editor) -> Unit) {
    val editor = edit()
    recipe(editor)
    editor.apply()
  }

  @JvmStatic
  fun getAuthToken(): String? {
    return preferences.getString("authToken", null)
  }

  @JvmStatic
  fun setAuthToken(authToken: String?) {
    // Passing null stores null for the key, which SharedPreferences treats as removing it, so the
    // getter then returns null.
    preferences.edit { it.putString("authToken", authToken) }
  }

  @JvmStatic
  fun getUserJson(): String? {
    // Unlike the other getters, an absent value yields an empty string rather than null.
    return preferences.getString("json", "")
  }

  @JvmStatic
  fun setUserJson(userJson: String?) {
    preferences.edit { it.putString("json", userJson) }
  }

  @JvmStatic
  fun getUserId(): String? {
    return preferences.getString("userId", null)
  }

  @JvmStatic
  fun setUserId(userId: String?) {
    preferences.edit { it.putString("userId", userId) }
  }

  @JvmStatic
  fun getUserRequestId(): String? {
    return preferences.getString("userRequestId", null)
  }

  @JvmStatic
  fun setUserRequestId(userRequestId: String?) {
    preferences.edit { it.putString("userRequestId", userRequestId) }
  }

  @JvmStatic
  fun getAppNameHeader(): String? {
    return preferences.getString("app_name_header", null)
  }

  @JvmStatic
  fun setAppNameHeader(appNameHeader: String?) {
    preferences.edit { it.putString("app_name_header", appNameHeader) }
  }

  @JvmStatic
  fun getBaseEndpoint(): String? {
    return preferences.getString("base_endpoint", null)
  }
  @JvmStatic
  fun setBaseEndpoint(baseEndpoint: String?) {
    preferences.edit { it.putString("base_endpoint", baseEndpoint) }
  }

  @JvmStatic
  fun getMoveInReportJson(): String? {
    return preferences.getString("moveInReportJson", null)
  }

  @JvmStatic
  fun setMoveInReportJson(moveInReportJson: String?) {
    preferences.edit { it.putString("moveInReportJson", moveInReportJson) }
  }

  fun isPageVisited(page: String): Boolean {
    // The key is the page name with PageVisited appended, e.g. page "home" reads
    // "homePageVisited"; a page never marked reads false.
    return preferences.getBoolean("${page}PageVisited", false)
  }

  fun markPageVisited(page: String) {
    // Flags only move to true; nothing here clears them.
    preferences.edit { it.putBoolean("${page}PageVisited", true) }
  }
}
