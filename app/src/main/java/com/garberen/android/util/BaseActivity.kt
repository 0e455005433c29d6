package com.garberen.android.util

import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.garberen.android.Application

/**
 * Base of the app's screens: each names itself for the screen-view tracking done on resume.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * This is called on every resume, so the title is read each time the screen comes back.
     */
    abstract fun getScreenTitle(): String

    /**
     * Whether the action bar's home button acts as back; a screen that handles its own way back
     * answers false.
     */
    open fun shouldHandleBackPress(): Boolean = true

    override fun onResume() {
        super.onResume()
        Application.trackScreenView(getScreenTitle())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The event is consumed only here; any other item, or a screen that opts out, goes to the
        // superclass.
        if (item.itemId == android.R.id.home && shouldHandleBackPress()) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
