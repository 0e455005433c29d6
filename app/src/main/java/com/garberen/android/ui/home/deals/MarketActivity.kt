/*
 * Screen that fetches deals and categories once in onCreate and shows them in dealsRecycler
 * through a CategoryFilterAdapter wrapping a DealsAdapter. Tapping a deal opens DealActivity for
 * it.
 */
package com.garberen.android.ui.home.deals

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.garberen.android.deals.DealsRequest
import com.garberen.android.model.Deal
import com.garberen.android.ui.home.NavDrawerActivity
import com.garberen.android.util.showErrorToast
import com.garberen.canvas.R
import kotlinx.android.synthetic.main.activity_market.*

class MarketActivity : NavDrawerActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, MarketActivity::class.java)
    }

    // Lazily created on first use, which is inside the fetch success callback.
    private val dealsAdapter by lazy { DealsAdapter(::onDealClick) }

    override fun getScreenTitle() = "Market"

    // Snackbar anchor
    override fun getSnackbarAnchor(): ViewGroup = marketContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_market)

        // The recycler has no adapter until the fetch succeeds, and the deals are set before the
        // wrapper is attached. On failure only an error toast appears and the list stays empty.
        DealsRequest.fetchDeals(success = { deals, categories ->
            dealsAdapter.setDeals(deals)
            dealsRecycler.adapter = CategoryFilterAdapter(dealsAdapter, categories, this)
        }, failure = { errorCode, errorMessage, apiRequest, responseJson ->
            showErrorToast(errorMessage)
        })
    }

    private fun onDealClick(deal: Deal) {
        startActivity(DealActivity.createIntent(this, deal))
    }
}
