/*
 * Shows the signed-in resident's home screen: feature-gated cards split into an active and an
 * inactive section, plus a strip of building tiles. On every resume the cards are first drawn from
 * the cached current user and then redrawn when a fresh user fetch succeeds; swipe-to-refresh runs
 * the same fetch. Each render throws away all card views, so ratings and text typed into
 * maintenance review cards are copied into maintenanceReviewInputs first and written back
 * afterwards. Card taps open other screens. The move-in report is fetched first behind a blocking
 * dialog, and rent payment picks either an external portal URL or the in-app payment screen.
 */
package com.garberen.android.ui.home.myunit

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearSnapHelper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.AppResources.Id as Ids
import com.garberen.android.Application
import com.garberen.android.moveinreport.MoveInReportApi
import com.garberen.android.users.CurrentUserRequest
import com.garberen.android.model.MaintenanceRequest
import com.garberen.android.model.MessageThread
import com.garberen.android.model.MoveInReport
import com.garberen.android.model.messagable.MaintenanceRequestMessagable
import com.garberen.android.ui.authorizedentrants.NewAuthorizedEntrantActivity
import com.garberen.android.ui.authorizedentrants.NewVisitorActivity
import com.garberen.android.ui.home.NavDrawerActivity
import com.garberen.android.ui.home.myunit.card.AuthorizedEntrantCards
import com.garberen.android.ui.home.myunit.card.GuestCards
import com.garberen.android.ui.home.myunit.card.LeaseRenewalCard
import com.garberen.android.ui.home.myunit.card.MaintenanceRequestCard
import com.garberen.android.ui.home.myunit.card.MaintenanceReviewCard
import com.garberen.android.ui.home.myunit.card.MoveInReportCard
import com.garberen.android.ui.home.myunit.card.PackagesCard
import com.garberen.android.ui.home.myunit.card.RentCard
import com.garberen.android.ui.home.myunit.card.ReservationsCard
import com.garberen.android.ui.home.myunit.card.SurveyCard
import com.garberen.android.ui.leaserenewal.LeaseRenewalChooseTermActivity
import com.garberen.android.ui.maintenancerequests.MaintenanceRequestActivity
import com.garberen.android.ui.messages.MessageThreadActivity
import com.garberen.android.ui.moveinreport.MoveInReportRoomActivity
import com.garberen.android.ui.moveinreport.summary.MoveInReportSummaryActivity
import com.garberen.android.ui.payments.ClickPayActivity
import com.garberen.android.ui.reservations.ReservableSpacesActivity
import com.garberen.android.ui.survey.SurveyActivity
import com.garberen.android.util.BuildingTileClickListener
import com.garberen.android.util.ErrorReporter
import com.garberen.android.util.findChildrenByTag
import com.garberen.android.util.loadImage
import com.garberen.android.util.showErrorToast
import com.garberen.android.util.showToast
import com.garberen.canvas.R

import kotlinx.android.synthetic.main.activity_home.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeActivity : NavDrawerActivity() {

    override fun getScreenTitle() = "My Unit"

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, snackbarMessage: Int? = null): Intent {
            return Intent(context, HomeActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                snackbarMessage?.let {
                    // The resource is resolved to text here with the caller's context, so the
                    // extra carries a string rather than a resource id.
                    putExtra("md.extras.snackbar_message", context.getString(snackbarMessage))
                }
            }
        }
    }

    /**
     * Also used directly by the rent card's browser fallback snackbar.
     */
    override fun getSnackbarAnchor(): ViewGroup {
        return findViewById(Ids.homeContainer)
    }

    /**
     * One adapter for the activity's lifetime; renderCards hands it a new tile list whenever the
     * building does not have exactly one tile.
     */
    private val buildingTileAdapter = BuildingTileAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        buildingTilesRecycler.adapter = buildingTileAdapter
        buildingTilesRecycler.setHasFixedSize(true)
        // Keeps up to 10 off-screen tile views before they go back to the recycled pool.
        buildingTilesRecycler.setItemViewCacheSize(10)
        buildingTilesRecycler.isDrawingCacheEnabled = true
        buildingTilesRecycler.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        // After a fling, the tile nearest the centre snaps into place.
        LinearSnapHelper().attachToRecyclerView(buildingTilesRecycler)

        // Both callbacks of loadHomeData stop the refresh spinner, whether the fetch succeeds or
        // fails.
        homeSwipeRefreshLayout.setOnRefreshListener {
            loadHomeData()
        }
    }

    override fun onResume() {
        super.onResume()
        // The fetch is asynchronous, so the two calls below draw the cached user at once. They
        // also restore what onPause saved. The cards are drawn again once the fetch returns.
        loadHomeData()
        renderCards()
        restoreMaintenanceReviews()
    }

    override fun onPause() {
        super.onPause()
        // Captures partly entered reviews before the screen goes away, because onResume rebuilds
        // every card view.
        saveMaintenanceReviews()
    }

    private fun renderCards() {
        // Both sections are cleared first, so each call rebuilds from scratch and calling it twice
        // does not duplicate cards. The order of the blocks below sets the order of cards within
        // each section.
        activeCardsLayout.removeAllViews()
        inactiveCardsLayout.removeAllViews()

        val currentUser = Application.getInstance().currentUser

        if (currentUser.hasFeature("surveys")) {
            val survey = currentUser.survey
            if (survey != null) {
                // Survey, lease renewal, move-in report and review cards always go to the active
                // section; only list-backed cards go through chooseCardsLayout.
                SurveyCard.addSurvey(survey, activeCardsLayout) { surveyId ->
                    onSurveyStartClick(surveyId)
                }
            }
        }

        if (currentUser.hasFeature("lease_renewal")) {
            val leaseRenewal = currentUser.leaseRenewal
            if (leaseRenewal != null) {
                LeaseRenewalCard.addLeaseRenewal(leaseRenewal, activeCardsLayout) {
                    onLeaseRenewalClick()
                }
            }
        }

        if (currentUser.hasFeature("move_in_reports")) {
            val moveInReport = currentUser.moveInReport
            if (moveInReport != null) {
                MoveInReportCard.addMoveInReport(moveInReport, activeCardsLayout) {
                    openMoveInReport(moveInReport)
                }
            }
        }

        if (currentUser.hasFeature("maintenance")) {
            // Save and restore find these cards again through the "MaintenanceReviewCard" tag and
            // the id held by each card.
            currentUser.maintenanceReviews.forEach { maintenanceReview ->
                MaintenanceReviewCard.addMaintenanceReview(maintenanceReview, activeCardsLayout)
            }
        }

        // The rent card depends only on rent data being present, not on a feature flag.
        // hasPayments repeats the checks in onRentCardAddClick. For example, with the portal
        // feature on but a blank portal URL, and payments on with a non-blank paymentsUrl, it is
        // true through the in-app payment route.
        val rentCardData = currentUser.rentCardData
        if (rentCardData != null) {
            val hasPaymentPortal = currentUser.hasFeature("payments_portal") &&
                Application.getInstance().currentBuilding.paymentPortalUrl.isNotBlank()
            val hasClickpay = currentUser.hasFeature("payments") && currentUser.paymentsUrl.isNotBlank()
            val hasPayments = hasPaymentPortal || hasClickpay
            RentCard.addRent(rentCardData, activeCardsLayout, hasPayments) {
                onRentCardAddClick()
            }
        }

        if (currentUser.hasFeature("visitors")) {
            val guests = currentUser.visitors
            // With no visitors the list is empty, so the guest card goes to the inactive section.
            val guestsCardsLayout = chooseCardsLayout(guests)
            GuestCards.addGuestsCard(guests, guestsCardsLayout) {
                onGuestAddClick()
            }
        }

        if (currentUser.hasFeature("authorized_entrants")) {
            val authorizedEntrants = currentUser.authorizedEntrants
            val cardsLayout = chooseCardsLayout(authorizedEntrants)
            AuthorizedEntrantCards.addEntrantsCard(authorizedEntrants, cardsLayout) {
                onAuthorizedEntrantAddClick()
            }
        }

        if (currentUser.hasFeature("reservable_spaces")) {
            val reservations = currentUser.reservations
            val userRentables = currentUser.userRentables
            // The card is inactive only when both lists are empty. No reservations but one user
            // rentable still puts it in the active section.
            val cardsLayout = chooseCardsLayout(reservations, userRentables)
            ReservationsCard.addReservations(reservations, userRentables, cardsLayout) {
                onReservationAddClick()
            }
        }

        if (currentUser.hasFeature("maintenance")) {
            val maintenanceRequests = currentUser.maintenanceRequests
            val cardsLayout = chooseCardsLayout(maintenanceRequests)
            // The first callback adds a new request; the second opens a tapped existing request.
            MaintenanceRequestCard.addMaintenanceRequests(
                maintenanceRequests,
                cardsLayout,
                { onMaintenanceRequestAddClick() },
                { maintenanceRequest -> onMaintenanceRequestClick(maintenanceRequest) })
        }

        if (currentUser.hasFeature("packages")) {
            val packages = currentUser.packages
            val cardsLayout = chooseCardsLayout(packages)
            PackagesCard.addPackages(packages, cardsLayout)
        }

        val buildingTiles = Application.getInstance().currentBuilding.buildingTiles
        // Exactly one tile shows the static tile view, so first() cannot fail. Zero tiles or
        // several tiles go to the recycler, and zero leaves it empty.
        if (buildingTiles.size == 1) {
            singleBuildingTileView.visibility = View.VISIBLE
            buildingTilesRecycler.visibility = View.GONE
            val theOneAndOnlyBuildingTile = buildingTiles.first()
            singleBuildingTileView.setOnClickListener(BuildingTileClickListener(this, theOneAndOnlyBuildingTile))
            singleBuildingTileTitle.text = theOneAndOnlyBuildingTile.title
            singleBuildingTileSubtitle.text = theOneAndOnlyBuildingTile.subtitle
            singleBuildingTileImage.loadImage(theOneAndOnlyBuildingTile.imageUrl)
        } else {
            singleBuildingTileView.visibility = View.GONE
            buildingTilesRecycler.visibility = View.VISIBLE
            buildingTileAdapter.setTiles(buildingTiles)
        }
    }

    // Cards whose lists are all empty go to the inactive section
    private fun chooseCardsLayout(vararg lists: List<Any>) = when(lists.all { it.isEmpty() }) {
        // Called with no lists, all() is vacuously true, which would also pick the inactive
        // section.
        true -> inactiveCardsLayout
        else -> activeCardsLayout
    }

    private fun loadHomeData() {
        // On success the order matters. The user is replaced, then the current review inputs are
        // saved before renderCards discards those views. The cards are then redrawn, the inputs
        // put back, and the inherited market item updated.
        CurrentUserRequest.fetchCurrentUser({ jsonResult ->
            Application.getInstance().setUserFromJson(jsonResult)
            saveMaintenanceReviews()
            renderCards()
            restoreMaintenanceReviews()
            updateMarketItem()
            homeSwipeRefreshLayout.isRefreshing = false
        }, { statusCode, errorMessage, _, _ ->
            homeSwipeRefreshLayout.isRefreshing = false
            // A 401 logs the user out and closes this screen. Any other failure shows the message
            // and leaves the current cards as they are.
            when (statusCode) {
                401 -> {
                    Application.getInstance().logoutUser()
                    finish()
                }
                else -> {
                    showErrorToast(errorMessage)
                }
            }
        })
    }

    private fun onSurveyStartClick(surveyId: String) {
        startActivity(SurveyActivity.createIntent(this, surveyId))
    }

    private fun onRentCardAddClick() {
        val currentUser = Application.getInstance().currentUser
        val url = Application.getInstance().currentBuilding.paymentPortalUrl
        // The portal feature is checked first, so it wins when both payment features are on and
        // its URL is not blank, as for the card's payment action.
        if (currentUser.hasFeature("payments_portal") && url.isNotBlank()) {
            // resolveActivity checks that some app can open the URL, since startActivity would
            // throw ActivityNotFoundException when none can.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                // The URL is logged for diagnosis. The indefinite snackbar lets the user copy it
                // and open it by hand.
                ErrorReporter.logMessage(
                    "Unable to open payment portal url. Go fix it.",
                    "error",
                    mapOf("payment_portal_url" to url))
                Snackbar.make(getSnackbarAnchor(), "No browser found to open payment portal.", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Copy URL") { v ->
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The URL serves as both the clip label and the clip text.
                        clipboard.primaryClip = ClipData.newPlainText(url, url)
                    }.show()
            }
        } else if (currentUser.hasFeature("payments")) {
            // Reached when the portal feature is off or its URL is blank. When neither branch
            // applies, the tap does nothing.
            startActivity(ClickPayActivity.createIntent(this, currentUser.paymentsUrl))
        }
    }

    private fun onGuestAddClick() {
        startActivity(NewVisitorActivity.createIntent(this))
    }

    private fun onMaintenanceRequestAddClick() {
        startActivity(MaintenanceRequestActivity.createIntent(this))
    }

    private fun onMaintenanceRequestClick(maintenanceRequest: MaintenanceRequest) {
        // A request without a thread gets a thread built locally from it, with replies enabled,
        // and the whole object is passed on. Otherwise the existing thread is opened by its id.
        val intent = if (maintenanceRequest.messageThreadId == null) {
            val messagable = MaintenanceRequestMessagable.toMessagable(maintenanceRequest)
            val messageThread = MessageThread(messagable)
            messageThread.replyEnabled = true
            MessageThreadActivity.createIntent(this, messageThread)
        } else {
            MessageThreadActivity.createIntentForId(this, maintenanceRequest.messageThreadId)
        }
        startActivity(intent)
    }

    private fun onReservationAddClick() {
        startActivity(ReservableSpacesActivity.createIntent(this))
    }

    private fun onAuthorizedEntrantAddClick() {
        startActivity(NewAuthorizedEntrantActivity.createIntent(this))
    }

    private fun openMoveInReport(moveInReport: MoveInReport) {
        // An indeterminate, non-cancelable dialog blocks the screen until the request finishes;
        // both callbacks dismiss it.
        val dialog = MaterialDialog.Builder(this)
            .content(getString(R.string.move_in_report_dialog_loading))
            .progress(true, 0)
            .widgetColorRes(R.color.colorHeader)
            .cancelable(false)
            .show()
        // Retrofit on Android runs these callbacks on the main thread, so they can dismiss the
        // dialog and start activities directly.
        MoveInReportApi.create().fetchMoveInReport(moveInReport.id).enqueue(object : Callback<MoveInReportApi.MoveInReportResponse> {
            override fun onResponse(call: Call<MoveInReportApi.MoveInReportResponse>, response: Response<MoveInReportApi.MoveInReportResponse>) {
                dialog.dismiss()
                if (response.isSuccessful) {
                    val fetchedMoveInReport = response.body()!!.moveInReport
                    // The fetched report is stored on the Application before either screen starts.
                    // Only isComplete == true opens the summary; an incomplete or null report
                    // opens the room flow.
                    Application.getInstance().setMoveInReport(fetchedMoveInReport)
                    if (fetchedMoveInReport?.isComplete == true) {
                        startActivity(MoveInReportSummaryActivity.createIntent(this@HomeActivity))
                    } else {
                        startActivity(MoveInReportRoomActivity.createStartIntent(this@HomeActivity))
                    }
                } else {
                    // A non-2xx response shows the same message as a network failure.
                    showToast(R.string.move_in_report_error_communicating_with_server, Toast.LENGTH_LONG)
                }
            }

            override fun onFailure(call: Call<MoveInReportApi.MoveInReportResponse>, t: Throwable) {
                dialog.dismiss()
                showToast(R.string.move_in_report_error_communicating_with_server, Toast.LENGTH_LONG)
            }
        })
    }

    private fun onLeaseRenewalClick() {
        startActivity(LeaseRenewalChooseTermActivity.createIntent(this))
    }

    /**
     * Snapshot of one review card's entered rating and feedback, stored in the map by review id.
     */
    data class MaintenanceReviewInput(val id: String, val rating: Float, val additionalFeedback: String)

    /**
     * Null until the first save. Each save replaces it; a restore does not clear it, so the same
     * values are applied again until the next save.
     */
    private var maintenanceReviewInputs: Map<String, MaintenanceReviewInput>? = null

    private fun restoreMaintenanceReviews() {
        // With nothing saved, there is no need to look up the cards.
        if (maintenanceReviewInputs.isNullOrEmpty()) {
            return
        }
        val maintenanceReviewCards = activeCardsLayout.findChildrenByTag("MaintenanceReviewCard")
        maintenanceReviewCards.forEach {
            val reviewId = it.findViewById<View>(Ids.maintenanceReviewIdHolder).tag as String
            // A card with no saved entry, such as a review that appeared after a refresh, keeps
            // what it was rendered with. Saved entries for reviews no longer shown are ignored.
            val input = maintenanceReviewInputs?.get(reviewId) ?: return@forEach
            it.findViewById<RatingBar>(Ids.maintenanceReviewCardRatingBar).rating = input.rating
            it.findViewById<EditText>(Ids.maintenanceReviewCardAdditionalFeedbackInput).setText(input.additionalFeedback)
            // Focus is cleared after the text is set, so the restored field is not left focused.
            it.findViewById<EditText>(Ids.maintenanceReviewCardAdditionalFeedbackInput).clearFocus()
        }
    }

    private fun saveMaintenanceReviews() {
        val maintenanceReviewCards = activeCardsLayout.findChildrenByTag("MaintenanceReviewCard")
        // Rebuilds the whole map each time. For example, review "r1" rated 4.0 with "Quick fix"
        // becomes "r1" → (r1, 4.0, "Quick fix"). With no review cards the map becomes empty, and
        // restore then returns early. If two cards share an id, toMap keeps the later one.
        maintenanceReviewInputs = maintenanceReviewCards.map {
            val reviewId = it.findViewById<View>(Ids.maintenanceReviewIdHolder).tag as String
            val rating = it.findViewById<RatingBar>(Ids.maintenanceReviewCardRatingBar).rating
            val additionalFeedback = it.findViewById<EditText>(Ids.maintenanceReviewCardAdditionalFeedbackInput).text.toString()
            reviewId to MaintenanceReviewInput(reviewId, rating, additionalFeedback)
        }.toMap()
    }
}
