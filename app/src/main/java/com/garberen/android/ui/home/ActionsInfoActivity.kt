/*
 * Static information screen whose sections are revealed one by one according to the current user's
 * features. onCreate inflates the layout, turns the action bar's home button into an up arrow and
 * then runs applyFeatureVisibility. Choosing the up arrow behaves exactly like pressing back.
 */
package com.garberen.android.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.garberen.android.Application
import com.garberen.android.util.BaseActivity
import com.garberen.android.util.setVisible
import com.garberen.canvas.R

class ActionsInfoActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, ActionsInfoActivity::class.java)
        }
    }

    /**
     * Returned through the getScreenTitle override that BaseActivity asks for.
     */
    private val title = "Actions Info"

    override fun getScreenTitle(): String {
        return title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_actions_info)

        // supportActionBar is null when the theme has no action bar, so the up-arrow setup is
        // skipped in that case.
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }

        // This must run after setContentView, or findViewById would find none of the views.
        applyFeatureVisibility()
    }

    private fun applyFeatureVisibility() {
        // With no current user, nothing is revealed and every section keeps the visibility set in
        // the layout.
        val user = Application.getInstance().currentUser ?: return
        // Each info view is shown only when the user has the matching app feature
        val togglableViewTuples = listOf(
                Pair(R.id.action_info_marketplace, "marketplace"),
                Pair(R.id.action_info_maintenance, "maintenance"),
                Pair(R.id.action_info_visitors, "visitors"),
                Pair(R.id.action_info_authorized_entrants, "authorized_entrants"),
                Pair(R.id.action_info_bulletin_board, "community"),
                Pair(R.id.action_info_reservations, "reservable_spaces"),
                Pair(R.id.action_info_message_to_management, "two_way_messaging"),
                Pair(R.id.action_info_payment, "payments_portal"))

        // The loop only ever shows views and never hides them. For example, a user whose only
        // feature is "marketplace" gets just action_info_marketplace made visible. The feature
        // keys do not always match the view names, as with the bulletin board view and
        // "community".
        for (togglableViewTuple in togglableViewTuples) {
            if (user.hasFeature(togglableViewTuple.second)) {
                // If the layout has no view with that id, findViewById returns null and the ?.
                // skips the call.
                findViewById<View>(togglableViewTuple.first)?.setVisible(true)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up arrow, which is routed to back so the user returns to the
        // previous activity.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }
}
