/*
 * Bulletin board screen with two tabs: tab 0 lists all community posts and tab 1 lists the user's
 * own posts. Each load sends a request whose handler parses the result into CommunityPost objects,
 * passes them to the adapter, stops the refresh spinner and toggles the no-posts layout. Loads
 * happen when a tab is selected, on pull-to-refresh (with progress shown) and on every onResume,
 * which reloads the selected tab. The toolbar's add item opens CreateCommunityPostActivity, and
 * the adapter's two callbacks open MessageThreadActivity.
 */
package com.garberen.android.ui.home.bulletin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.garberen.android.AppResources
import com.garberen.android.Application
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RetryableResponseHandler
import com.garberen.android.api.requests.CommunityPostsRequest
import com.garberen.android.api.requests.MyPostsRequest
import com.garberen.android.model.MessageThread
import com.garberen.android.model.messagable.CommunityPost
import com.garberen.android.ui.home.NavDrawerActivity
import com.garberen.android.ui.messages.MessageThreadActivity
import com.garberen.android.util.setVisible
import com.garberen.android.util.tintMenuIcons
import com.garberen.canvas.R
import org.json.JSONObject

class BulletinActivity : NavDrawerActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context, messageResId: Int? = null): Intent {
            val intent = Intent(context, BulletinActivity::class.java)
            if (messageResId != null) {
                intent.putExtra("md.extras.snackbar_message", context.getString(messageResId))
            }
            return intent
        }
    }

    private val title = "Bulletin"

    /**
     * The instance is built lazily when onCreate first assigns it to the RecyclerView. The
     * function references bind the adapter's reply and conversation clicks to this activity.
     */
    val adapter: CommunityPostsAdapter by lazy {
        CommunityPostsAdapter(::onReplyClick, ::onConversationClick)
    }

    override fun getScreenTitle(): String = title

    override fun getSnackbarAnchor(): ViewGroup = findViewById<CoordinatorLayout>(AppResources.Id.bulletinContainer)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bulletin)

        // The menu goes onto the nav drawer's toolbar, and its icons are tinted white afterwards.
        findViewById<Toolbar>(AppResources.Id.navDrawerToolbar).inflateMenu(R.menu.menu_bulletin)
        findViewById<Toolbar>(AppResources.Id.navDrawerToolbar).menu.tintMenuIcons(ContextCompat.getColor(this, R.color.white))
        findViewById<Toolbar>(AppResources.Id.navDrawerToolbar).setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                // Returns true only for the add item, so any other item is reported as not
                // handled.
                return when (menuItem.itemId) {
                    R.id.bulletinMenuAdd -> {
                        startActivity(CreateCommunityPostActivity.createIntent(this@BulletinActivity))
                        true
                    }
                    else -> false
                }
            }
        })
        findViewById<RecyclerView>(AppResources.Id.bulletinRecycler).adapter = adapter

        findViewById<SwipeRefreshLayout>(AppResources.Id.bulletinSwipeLayout).setOnRefreshListener(
            object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    val tabLayout = findViewById<TabLayout>(AppResources.Id.navDrawerTabLayout)
                    // A pull refreshes whichever tab is selected, this time with progress shown. A
                    // position other than 0 or 1 loads nothing.
                    when (tabLayout.selectedTabPosition) {
                        0 -> loadCommunityPosts(true)
                        1 -> loadMyPosts(true)
                    }
                }
            })
        findViewById<SwipeRefreshLayout>(AppResources.Id.bulletinSwipeLayout)
            .setColorSchemeResources(android.R.color.holo_blue_bright)

        findViewById<TabLayout>(AppResources.Id.navDrawerTabLayout).setVisible(true)
        findViewById<TabLayout>(AppResources.Id.navDrawerTabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Each tab switch loads that tab's posts silently and swaps the empty-state text,
                // so the message matches the list. Reselecting the current tab does nothing; only
                // pull-to-refresh reloads it.
                when (tab.position) {
                    0 -> {
                        loadCommunityPosts(false)
                        findViewById<TextView>(AppResources.Id.bulletinNoPostsText).setText(R.string.no_community_posts_message)
                    }
                    1 -> {
                        loadMyPosts(false)
                        findViewById<TextView>(AppResources.Id.bulletinNoPostsText).setText(R.string.no_my_community_posts_message)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * onResume follows onCreate, so this performs the first load. It runs again on every return,
     * so posts created or replied to elsewhere show up.
     */
    override fun onResume() {
        super.onResume()

        val tabLayout = findViewById<TabLayout>(AppResources.Id.navDrawerTabLayout)
        when (tabLayout.selectedTabPosition) {
            0 -> loadCommunityPosts(false)
            1 -> loadMyPosts(false)
        }
    }

    /**
     * Both handlers call super.onFailure first so RetryableResponseHandler's own handling runs,
     * then clear the spinner. A failure shows the no-posts layout even though the adapter keeps
     * its earlier posts.
     */
    private fun loadCommunityPosts(showProgress: Boolean) {
        val request = CommunityPostsRequest(object : RetryableResponseHandler(
                findViewById<RecyclerView>(AppResources.Id.bulletinRecycler),
                R.string.error_refreshing_community_posts) {
            override fun onSuccess(jsonResult: JSONObject) {
                val posts = CommunityPost.fromJson(jsonResult)
                showPosts(posts)
                findViewById<SwipeRefreshLayout>(AppResources.Id.bulletinSwipeLayout).isRefreshing = false
                // For example, a result with 0 posts empties the list and shows the no-posts
                // layout, while 3 posts hide it.
                findViewById<LinearLayout>(AppResources.Id.bulletinNoPostsLayout).setVisible(posts.count() == 0)
            }

            override fun onFailure(statusCode: Int?, message: String?,
                                   failedRequest: ApiRequest, jsonError: JSONObject?) {
                super.onFailure(statusCode, message, failedRequest, jsonError)
                findViewById<SwipeRefreshLayout>(AppResources.Id.bulletinSwipeLayout).isRefreshing = false
                findViewById<LinearLayout>(AppResources.Id.bulletinNoPostsLayout).setVisible(true)
            }
        })
        // Only pull-to-refresh passes true; loads from tab selection and onResume run without the
        // progress display.
        if (showProgress) {
            request.showProgress()
        }
        request.execute()
    }

    /**
     * Mirrors loadCommunityPosts with another request type. It sets progress through the chained
     * setShowProgress and reuses the same error string.
     */
    private fun loadMyPosts(showProgress: Boolean) {
        MyPostsRequest(object : RetryableResponseHandler(
                findViewById<RecyclerView>(AppResources.Id.bulletinRecycler),
                R.string.error_refreshing_community_posts) {
            override fun onSuccess(jsonResult: JSONObject) {
                val posts = CommunityPost.fromJson(jsonResult)
                showPosts(posts)
                findViewById<SwipeRefreshLayout>(AppResources.Id.bulletinSwipeLayout).isRefreshing = false
                findViewById<LinearLayout>(AppResources.Id.bulletinNoPostsLayout).setVisible(posts.count() == 0)
            }

            override fun onFailure(statusCode: Int?, message: String?,
                                   failedRequest: ApiRequest, jsonError: JSONObject?) {
                super.onFailure(statusCode, message, failedRequest, jsonError)
                findViewById<SwipeRefreshLayout>(AppResources.Id.bulletinSwipeLayout).isRefreshing = false
                findViewById<LinearLayout>(AppResources.Id.bulletinNoPostsLayout).setVisible(true)
            }
        }).setShowProgress(showProgress).execute()
    }

    private fun showPosts(posts: List<CommunityPost>) {
        // Assigning replaces the adapter's whole list; posts are never merged.
        adapter.posts = posts
    }

    /**
     * Tracks an analytics event with the post title, then opens the post as a thread the user can
     * reply to.
     */
    private fun onReplyClick(post: CommunityPost) {
        Application.trackEvent("Bulletin Post", "Reply", post.title)
        val messageThread = MessageThread(post)
        messageThread.replyEnabled = true
        startActivity(MessageThreadActivity.createIntent(this, messageThread))
    }

    /**
     * Unlike onReplyClick, this sends no analytics event and copies the post's subject onto the
     * thread before opening it.
     */
    private fun onConversationClick(post: CommunityPost) {
        val messageThread = MessageThread(post)
        messageThread.replyEnabled = true
        messageThread.subject = post.subject
        startActivity(MessageThreadActivity.createIntent(this, messageThread))
    }
}
