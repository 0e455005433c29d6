package com.garberen.android.ui.home

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.AppCompatDrawableManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import co.zsmb.materialdrawerkt.builders.accountHeader
import co.zsmb.materialdrawerkt.builders.drawer
import co.zsmb.materialdrawerkt.draweritems.badgeable.primaryItem
import co.zsmb.materialdrawerkt.draweritems.divider
import co.zsmb.materialdrawerkt.draweritems.profile.profile
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.mikepenz.materialdrawer.AccountHeader
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.garberen.android.AppResources.Id
import com.garberen.android.Application
import com.garberen.android.ui.authorizedentrants.NewAuthorizedEntrantActivity
import com.garberen.android.ui.authorizedentrants.NewVisitorActivity
import com.garberen.android.ui.home.bulletin.BulletinActivity
import com.garberen.android.ui.home.bulletin.CreateCommunityPostActivity
import com.garberen.android.ui.home.deals.MarketActivity
import com.garberen.android.ui.home.messages.MessagesActivity
import com.garberen.android.ui.home.myunit.HomeActivity
import com.garberen.android.ui.home.myunit.buildingtiles.TileItemsActivity
import com.garberen.android.ui.home.settings.SettingsActivity
import com.garberen.android.ui.maintenancerequests.MaintenanceRequestActivity
import com.garberen.android.ui.payments.ClickPayActivity
import com.garberen.android.ui.reservations.ReservableSpacesActivity
import com.garberen.android.ui.settings.ChangePhotoActivity
import com.garberen.android.util.BaseActivity
import com.garberen.android.util.ErrorReporter
import com.garberen.canvas.R

/**
 * Base for the top-level screens: builds the side drawer and the action button menu, and keeps the
 * unread count and marketplace item current. Subclasses supply snackbarAnchor.
 */
abstract class NavDrawerActivity : BaseActivity() {
    private lateinit var drawerResult: Drawer
    private lateinit var headerResult: AccountHeader
    private lateinit var headerProfile: ProfileDrawerItem

    private fun startChangePhotoActivity() {
        startActivity(Intent(this, ChangePhotoActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no session token the user is logged out and this screen finishes before any drawer
        // or button is built.
        if (Application.getInstance().getSessionToken() == null) {
            Application.getInstance().logoutUser()
            finish()
            return
        }
    }

    /**
     * The drawer and button menu are built here rather than in onCreate, so they find the views
     * the subclass's layout has already placed.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        setupNavDrawer(savedInstanceState)
        setupFabMenu()
    }

    private fun setupNavDrawer(savedInstanceState: Bundle?) {
        val currentUser = Application.getInstance().getCurrentUser()

        // Drawer identifiers are fixed: 1 profile, 2 home, 3 market, 4 bulletin, 5 messages, 6
        // FAQ, 7 settings. The click handler, computeActiveDrawerId, updateMessageUnreadCount and
        // updateMarketItem all depend on these numbers.
        drawerResult = drawer {
            savedInstance = savedInstanceState
            headerResult = accountHeader {
                background = R.drawable.nav_header_background
                profileImagesClickable = true
                selectionListEnabledForSingleProfile = false
                headerProfile = profile(currentUser.displayName, currentUser.address) {
                    identifier = 1L
                    iconUrl = currentUser.avatarUrl
                }
                onProfileImageClick { _, _, _ ->
                    startChangePhotoActivity()
                    true
                }
            }
            // An item is selectable only on its own screen, so the highlight always matches the
            // running activity.
            primaryItem(R.string.nav_drawer_home) {
                iconRes = R.drawable.ic_home
                iconTintingEnabled = true
                identifier = 2L
                selectable = isHome()
                selectedBackgroundAnimated = false
            }
            primaryItem(R.string.nav_drawer_bulletin) {
                iconRes = R.drawable.ic_bulletin
                iconTintingEnabled = true
                identifier = 4L
                selectable = isBulletin()
                selectedBackgroundAnimated = false
            }
            primaryItem(R.string.nav_drawer_messages) {
                iconRes = R.drawable.ic_messages
                iconTintingEnabled = true
                identifier = 5L
                selectable = isMessages()
                selectedBackgroundAnimated = false
            }
            divider {}
            primaryItem(R.string.nav_drawer_faq) {
                identifier = 6L
                selectable = false // Never leave this screen permanently selected.
                selectedBackgroundAnimated = false
            }
            primaryItem(R.string.nav_drawer_settings) {
                identifier = 7L
                selectable = isSettings()
                selectedBackgroundAnimated = false
            }
            // Returns 0 when no screen matches, which matches no item identifier.
            selectedItem = computeActiveDrawerId()
        }

        val hamburger = findViewById<FrameLayout>(Id.navDrawerToolbarHamburgerLayout)
        hamburger.setOnClickListener { drawerResult.openDrawer() }
        drawerResult.setOnDrawerItemClickListener { _, _, drawerItem ->
            when (drawerItem.identifier) {
                2L -> navigateHome()
                3L -> navigateMarket()
                4L -> navigateBulletin()
                5L -> navigateMessages()
                6L -> openBuildingTilesScreen()
                7L -> navigateSettings()
            }
            // Returning true marks the click as handled. Each navigate function closes the drawer
            // itself.
            true
        }
    }

    private fun setupFabMenu() {
        val fam = findViewById<FloatingActionMenu>(Id.fam)
        val infoFab = findViewById<FloatingActionButton>(Id.infoFab)
        val maintenanceRequestFab = findViewById<FloatingActionButton>(Id.maintenanceRequestFab)
        val reservationsFab = findViewById<FloatingActionButton>(Id.reservationsFab)
        val paymentPortalFab = findViewById<FloatingActionButton>(Id.paymentPortalFab)
        val clickpayFab = findViewById<FloatingActionButton>(Id.clickpayFab)
        val guestsFab = findViewById<FloatingActionButton>(Id.guestsFab)
        val authorizedEntrantsFab = findViewById<FloatingActionButton>(Id.authorizedEntrantsFab)
        val bulletinFab = findViewById<FloatingActionButton>(Id.bulletinFab)

        // Configure the FAM
        fam.setClosedOnTouchOutside(true)
        // The info button shows only while the menu is open. It starts hidden, below.
        fam.setOnMenuToggleListener { opened ->
            if (opened) {
                infoFab.show(true)
            } else {
                infoFab.hide(true)
            }
        }
        setFabMenuIcon(fam)

        // Configure the FABs
        infoFab.hide(false)
        infoFab.setOnClickListener({
            startActivity(ActionsInfoActivity.createIntent(this))
        })
        setFabIcon(infoFab, R.drawable.ic_info_black_24dp)
        setFabIcon(maintenanceRequestFab, R.drawable.ic_maintenance)
        setFabIcon(reservationsFab, R.drawable.ic_reservations_small)
        setFabIcon(paymentPortalFab, R.drawable.ic_dollar)
        setFabIcon(clickpayFab, R.drawable.ic_dollar)
        setFabIcon(guestsFab, R.drawable.ic_guests_small)
        setFabIcon(authorizedEntrantsFab, R.drawable.ic_authorized_entrant_small)
        setFabIcon(bulletinFab, R.drawable.ic_bulletin)

        // Each button below stays in its layout state unless the user has the matching feature.
        // Only then is it shown and given a click handler.
        val currentUser = Application.getInstance().getCurrentUser()

        if (currentUser.hasFeature("maintenance")) {
            maintenanceRequestFab.visibility = View.VISIBLE
            maintenanceRequestFab.setOnClickListener({
                startActivity(MaintenanceRequestActivity.createIntent(this))
                // The menu closes without animation so it is already shut when the user comes
                // back.
                fam.close(false)
            })

        }

        if (currentUser.hasFeature("reservable_spaces")) {
            reservationsFab.visibility = View.VISIBLE
            reservationsFab.setOnClickListener({
                startActivity(ReservableSpacesActivity.createIntent(this))
                fam.close(false)
            })

        }

        if (currentUser.hasFeature("payments_portal")) {
            paymentPortalFab.visibility = View.VISIBLE
            paymentPortalFab.setOnClickListener({
                // The portal URL is read at click time, so the current building's value is used.
                val paymentPortalUrl = Application.getInstance().currentBuilding.paymentPortalUrl
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(paymentPortalUrl))
                // This guards against a URL that no installed app can open. The failure is logged
                // and the menu still closes.
                if (webIntent.resolveActivity(packageManager) != null) {
                    startActivity(webIntent)
                } else {
                    ErrorReporter.logMessage("Unable to open payment portal url. Go fix it.", "error", mapOf("payment_portal_url" to paymentPortalUrl))
                }
                fam.close(false)
            })
        }

        if (currentUser.hasFeature("payments")) {
            clickpayFab.visibility = View.VISIBLE
            clickpayFab.setOnClickListener({
                startActivity(ClickPayActivity.createIntent(this, currentUser.paymentsUrl))
                fam.close(false)
            })
        }

        if (currentUser.hasFeature("visitors")) {
            guestsFab.visibility = View.VISIBLE
            guestsFab.setOnClickListener({
                startActivity(NewVisitorActivity.createIntent(this))
                fam.close(false)
            })
        }

        if (currentUser.hasFeature("authorized_entrants")) {
            authorizedEntrantsFab.visibility = View.VISIBLE
            authorizedEntrantsFab.setOnClickListener {
                startActivity(NewAuthorizedEntrantActivity.createIntent(this))
                fam.close(false)
            }
        }

        if (currentUser.hasFeature("community")) {
            bulletinFab.visibility = View.VISIBLE
            bulletinFab.setOnClickListener {
                startActivity(CreateCommunityPostActivity.createIntent(this))
                fam.close(false)
            }
        }
    }

    /**
     * The restricted AppCompat drawable manager is needed to load vector drawables on older
     * releases. Hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    private fun setFabMenuIcon(fam: FloatingActionMenu) {
        val drawable = AppCompatDrawableManager.get().getDrawable(this,
                R.drawable.ic_add_black_24dp)
        val icon = DrawableCompat.wrap(drawable)

        // set the icon
        fam.menuIconView.setImageDrawable(icon)
        val textButtonColor = ContextCompat.getColor(this, R.color.colorTextButton)

        // set the color for the icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(icon, textButtonColor)
        } else {
            icon.mutate().setColorFilter(textButtonColor, PorterDuff.Mode.SRC_IN)
        }
    }

    @SuppressLint("RestrictedApi")
    private fun setFabIcon(fab: FloatingActionButton, @DrawableRes iconId: Int) {
        val drawable = AppCompatDrawableManager.get().getDrawable(this, iconId)
        val icon = DrawableCompat.wrap(drawable)

        fab.setImageDrawable(icon)
        val textButtonColor = ContextCompat.getColor(this, R.color.colorTextButton)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(icon, textButtonColor)
        } else {
            icon.mutate().setColorFilter(textButtonColor, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Runs on every resume so the header, toolbar, market item and unread count catch changes made
     * on other screens.
     */
    override fun onResume() {
        super.onResume()
        val currentUser = Application.getInstance().getCurrentUser()
        updateMarketItem()

        val navDrawerToolbarTitle = findViewById<TextView>(Id.navDrawerToolbarTitle)
        navDrawerToolbarTitle.text = currentUser.displayName

        val navDrawerToolbarSubtitle = findViewById<TextView>(Id.navDrawerToolbarSubtitle)
        navDrawerToolbarSubtitle.text = currentUser.address

        with(headerProfile) {
            withIcon(currentUser.avatarUrl)
            withName(currentUser.displayName)
            withEmail(currentUser.address)
        }
        // The header must be handed the edited profile again to redraw it.
        headerResult.updateProfile(headerProfile)

        // The count is refreshed once before the receiver is registered. This covers broadcasts
        // sent while the screen was paused.
        updateMessageUnreadCount()
        val messageFilter = IntentFilter("com.garberen.android.broadcast_event_update_unread_message_count")
        LocalBroadcastManager.getInstance(this).registerReceiver(unreadCountReceiver, messageFilter)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with the register call in onResume, so the receiver is
        // registered only while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadCountReceiver)
    }

    /**
     * Drawer state goes into the bundle first, so it is part of the state saved by the super call.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        drawerResult.saveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered to a running instance can carry a message, which is shown as a
        // snackbar on snackbarAnchor.
        intent.extras?.getString("md.extras.snackbar_message")?.let { message ->
            Snackbar.make(getSnackbarAnchor(), message, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Back first closes an open drawer. On any screen other than home it goes to home without
     * animation. Only home falls through to the default behavior.
     */
    override fun onBackPressed() {
        if (drawerResult.isDrawerOpen) {
            drawerResult.closeDrawer()
        } else if (!isHome()) {
            startActivity(HomeActivity.createIntent(this))
            overridePendingTransition(0, 0)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    abstract fun getSnackbarAnchor(): ViewGroup

    /**
     * With a count, this stores it on the user before redrawing. With null, it redraws from the
     * stored value. Item 5 must exist in the drawer.
     */
    fun updateMessageUnreadCount(count: Int? = null) {
        val currentUser = Application.getInstance().getCurrentUser()
        count?.let { currentUser.messageUnreadCount = it }

        // update nav drawer item
        val messagesItem = drawerResult.getDrawerItem(5L) as PrimaryDrawerItem
        messagesItem.withBadge(currentUser.messageUnreadCount.toString())
        drawerResult.updateItem(messagesItem)

        // Update toolbar notification dot visibility.
        val showDot = currentUser.messageUnreadCount != 0
        findViewById<ImageView>(Id.navDrawerToolbarNotificationDot).visibility = if (showDot) View.VISIBLE else View.INVISIBLE
    }

    protected fun updateMarketItem() {
        val currentUser = Application.getInstance().getCurrentUser()

        // The market item is added or removed while the screen runs, so a change in the feature
        // shows up on the next resume.
        if (currentUser.hasFeature("marketplace")) {
            // The null check stops a duplicate market item from being added on each resume.
            if (drawerResult.getDrawerItem(3L) == null) {
                val marketItem = PrimaryDrawerItem()
                        .withName(R.string.nav_drawer_market)
                        .withIcon(R.drawable.ic_market)
                        .withIconTintingEnabled(true)
                        .withIdentifier(3L)
                        .withSelectable(isMarket())
                        .withSelectedBackgroundAnimated(false)
                // Position 2 puts the market item right after home and bulletin, ahead of
                // messages.
                drawerResult.addItemAtPosition(marketItem, 2)
            }
        } else {
            drawerResult.removeItem(3L)
        }
    }

    private val unreadCountReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateMessageUnreadCount()
            (this@NavDrawerActivity as? MessagesActivity)?.refreshMessages()
        }
    }

    private fun computeActiveDrawerId(): Long {
        return when {
            // The order matters only if a screen matched more than one check. Each check is a
            // distinct type.
            isHome() -> 2
            isMarket() -> 3
            isBulletin() -> 4
            isMessages() -> 5
            isSettings() -> 7
            else -> 0
        }
    }

    /**
     * Each navigate function closes the drawer first. It does nothing when already on the target.
     */
    private fun navigateHome() {
        drawerResult.closeDrawer()
        if (isHome()) return

        // The 200 ms delay lets the drawer's close animation play before the screen switches.
        drawerResult.drawerLayout.postDelayed({
            startActivity(HomeActivity.createIntent(this))
            overridePendingTransition(0, 0)
            // Going home finishes the current screen.
            finish()
        }, 200)
    }

    private fun navigateMarket() {
        drawerResult.closeDrawer()
        if (isMarket()) return

        drawerResult.drawerLayout.postDelayed({
            startActivity(MarketActivity.createIntent(this))
            overridePendingTransition(0, 0)
            // Screens opened from home keep home underneath. Screens opened from any other screen
            // replace it. This keeps at most home plus one screen on the stack.
            if (!isHome()) finish()
        }, 200)
    }

    private fun navigateBulletin() {
        drawerResult.closeDrawer()
        if (isBulletin()) return

        drawerResult.drawerLayout.postDelayed({
            startActivity(BulletinActivity.createIntent(this))
            overridePendingTransition(0, 0)
            if (!isHome()) finish()
        }, 200)
    }

    private fun navigateMessages() {
        drawerResult.closeDrawer()
        if (isMessages()) return

        drawerResult.drawerLayout.postDelayed({
            startActivity(MessagesActivity.newIntent(this))
            overridePendingTransition(0, 0)
            if (!isHome()) finish()
        }, 200)
    }

    private fun navigateSettings() {
        drawerResult.closeDrawer()
        if (isSettings()) return

        drawerResult.drawerLayout.postDelayed({
            startActivity(SettingsActivity.createIntent(this))
            overridePendingTransition(0, 0)
            if (!isHome()) finish()
        }, 200)
    }


    private fun openBuildingTilesScreen() {
        drawerResult.closeDrawer()
        val building = Application.getInstance().currentBuilding
        // Nothing opens when the building has no favorites tileset.
        building.favoritesTileset?.let {
            startActivity(TileItemsActivity.createIntent(this, it))
        }
    }

    private fun isHome() = this is HomeActivity
    private fun isMarket() = this is MarketActivity
    private fun isBulletin() = this is BulletinActivity
    private fun isMessages() = this is MessagesActivity
    private fun isSettings() = this is SettingsActivity
}
