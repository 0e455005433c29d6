/*
 * Shows one deal, taken either as a serialized Deal extra or as an id looked up in the list from
 * DealsRequest. A Deal extra takes priority, so the fetch runs only on the id path. showDeal fills
 * the toolbar, cover image and text, and renders details as HTML with images loaded through
 * HtmlImageGetter.
 */
package com.garberen.android.ui.home.deals

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import com.garberen.android.deals.DealsRequest
import com.garberen.android.model.Deal
import com.garberen.android.util.BaseActivity
import com.garberen.android.util.HtmlImageGetter
import com.garberen.android.util.loadImage
import com.garberen.android.util.showErrorToast
import com.garberen.canvas.R
import kotlinx.android.synthetic.main.activity_deal.*

/** One deal: given whole by the market, or by id (a deal message), found through DealsRequest. */
class DealActivity : BaseActivity() {

    companion object {
        private const val EXTRA_DEAL = "md.extras.deal"
        private const val EXTRA_DEAL_ID = "md.extras.deal_id"

        fun createIntent(context: Context, deal: Deal): Intent =
            Intent(context, DealActivity::class.java).putExtra(EXTRA_DEAL, deal)

        fun createIntent(context: Context, dealId: String): Intent =
            Intent(context, DealActivity::class.java).putExtra(EXTRA_DEAL_ID, dealId)
    }

    override fun getScreenTitle() = "Deal"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deal)
        dealToolbar.setNavigationOnClickListener { onBackPressed() }

        // When a Deal extra is present, showDeal runs and onCreate returns before the id lookup.
        val deal = intent.getSerializableExtra(EXTRA_DEAL) as Deal?
        if (deal != null) return showDeal(deal)
        // Reached only without a Deal extra. Each fetched deal's id is compared with this one, and
        // when none matches an error toast is shown.
        val dealId = intent.getStringExtra(EXTRA_DEAL_ID)
        // The second success argument is ignored, and of a failure only the message is used.
        DealsRequest.fetchDeals(success = { deals, _ ->
            deals.firstOrNull { it.id == dealId }?.let(::showDeal)
                ?: showErrorToast(getString(R.string.deals_error_deal_does_not_exist))
        }, failure = { _, message, _, _ -> showErrorToast(message) })
    }

    // The three-argument Html.fromHtml is deprecated on newer API levels, and this suppresses that
    // warning.
    @Suppress("DEPRECATION")
    private fun showDeal(deal: Deal) {
        dealToolbar.title = deal.company
        dealCoverImage.loadImage(deal.imageUrl)
        dealCompany.text = deal.company
        dealCategory.text = deal.category
        dealSubtitle.text = deal.subtitle
        // A null details becomes an empty string, so fromHtml always gets a string.
        dealDetails.text = Html.fromHtml(deal.details.orEmpty(), HtmlImageGetter(this, dealDetails), null)
    }
}
