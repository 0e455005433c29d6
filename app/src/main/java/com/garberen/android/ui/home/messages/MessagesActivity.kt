/*
 * Shows the current user's message threads in a swipe-to-refresh list inside the navigation drawer
 * screen. Threads load on every resume, on pull-to-refresh and on snackbar retry, and the result
 * updates the unread badge, the adapter and the empty-list text. The adapter gets two callbacks:
 * one opens a thread, the other archives it on the server and removes it locally only after
 * success. Failures show an indefinite snackbar with a retry action, and the single snackbar field
 * lets a later success dismiss it.
 */
package com.garberen.android.ui.home.messages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import com.garberen.android.Application
import com.garberen.android.messages.ArchiveThreadRequest
import com.garberen.android.messages.MessageThreadsRequest
import com.garberen.android.model.MessageThread
import com.garberen.android.ui.home.NavDrawerActivity
import com.garberen.android.ui.messages.MessageThreadActivity
import com.garberen.android.ui.messages.NewMessageActivity
import com.garberen.android.util.orDefault
import com.garberen.android.util.setVisible
import com.garberen.android.util.tintMenuIcons
import com.garberen.canvas.R

class MessagesActivity : NavDrawerActivity() {
    companion object {
        @JvmStatic
        fun newIntent(context: Context, snackbarMessageRes: Int? = null): Intent {
            val intent = Intent(context, MessagesActivity::class.java)
            if (snackbarMessageRes != null) intent.putExtra("md.extras.snackbar_message", context.getString(snackbarMessageRes))
            return intent
        }
    }

    private val title = "Messages"
    /**
     * The lazy adapter is first built in onCreate, and its two callbacks are bound to this
     * activity instance.
     */
    private val adapter by lazy {
        MessageThreadAdapter(
                this::onMessageThreadClicked,
                this::removeMessageThread
        )
    }
    /**
     * Holds only the most recently shown error snackbar, so a later successful load or archive can
     * dismiss it.
     */
    private var snackbar: Snackbar? = null

    override fun getScreenTitle(): String = title
    override fun getSnackbarAnchor(): ViewGroup = findViewById(R.id.messagesContainer)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_messages)

        findViewById<Toolbar>(R.id.navDrawerToolbar).inflateMenu(R.menu.menu_messages)
        findViewById<Toolbar>(R.id.navDrawerToolbar).menu.tintMenuIcons(ContextCompat.getColor(this, R.color.white))

        val currentUser = Application.getInstance().currentUser
        // The add button shows only when the user has the two_way_messaging feature.
        findViewById<Toolbar>(R.id.navDrawerToolbar).menu.findItem(R.id.messagesMenuAdd).isVisible = currentUser.hasFeature("two_way_messaging")
        findViewById<Toolbar>(R.id.navDrawerToolbar).setOnMenuItemClickListener { menuItem: MenuItem ->
            when (menuItem.itemId) {
                R.id.messagesMenuAdd -> {
                    startActivity(NewMessageActivity.createIntent(this))
                    true
                }
                else -> false
            }
        }

        // Pull-to-refresh passes true, while onResume uses the default false.
        findViewById<SwipeRefreshLayout>(R.id.messageThreadSwipeRefreshLayout).setOnRefreshListener { loadThreads(true) }
        findViewById<RecyclerView>(R.id.messageThreadRecycler).adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the screen returns to the foreground, for example after closing an
        // opened thread.
        loadThreads()
    }

    fun refreshMessages() {
        loadThreads(true)
    }

    private fun loadThreads(refresh: Boolean = false) {
        // The spinner turns on before the request, and both callbacks turn it off.
        findViewById<SwipeRefreshLayout>(R.id.messageThreadSwipeRefreshLayout).isRefreshing = true
        MessageThreadsRequest.fetchThreads(
                refresh,
                { messageThreads ->
                    snackbar?.dismiss()
                    findViewById<SwipeRefreshLayout>(R.id.messageThreadSwipeRefreshLayout).isRefreshing = false
                    // Unread count comes from the fetched list: five threads with two unread give
                    // 2.
                    val unreadMessagesCount = messageThreads.filter { !it.isRead }.size
                    updateMessageUnreadCount(unreadMessagesCount)
                    adapter.setMessageThreads(messageThreads)
                    // Runs after setMessageThreads, so itemCount reflects the new list when
                    // choosing the empty-state text.
                    findViewById<TextView>(R.id.messageThreadNoThreadsText).setVisible(adapter.itemCount == 0)
                },
                { _, error, _, _ ->
                    findViewById<SwipeRefreshLayout>(R.id.messageThreadSwipeRefreshLayout).isRefreshing = false
                    // error.orDefault supplies the fallback text, and retry always forces a
                    // refresh.
                    snackbar = makeSnackbar(error.orDefault(getString(R.string.error_refreshing_messages)))
                            .apply {
                                setAction(R.string.retry) {
                                    loadThreads(true)
                                }
                            }
                            .apply {
                                show()
                            }
                }
        )
    }

    private fun onMessageThreadClicked(messageThread: MessageThread) {
        startActivity(MessageThreadActivity.createIntent(this, messageThread))
    }

    private fun removeMessageThread(messageThread: MessageThread) {
        ArchiveThreadRequest.archiveThread(
                messageThread,
                {
                    snackbar?.dismiss()
                    if (!messageThread.isRead) {
                        // Decrements the user's stored count instead of recounting: 3 becomes 2.
                        // Read threads leave it unchanged.
                        val unreadMessagesCount = Application.getInstance().currentUser.messageUnreadCount - 1
                        updateMessageUnreadCount(unreadMessagesCount)
                    }
                    // The row is removed only after the server confirms the archive, so a failed
                    // archive keeps it visible.
                    adapter.removeMessageThread(messageThread)
                    findViewById<TextView>(R.id.messageThreadNoThreadsText).setVisible(adapter.itemCount == 0)
                },
                { _, error, _, _ ->
                    snackbar = makeSnackbar(error.orDefault(getString(R.string.error_archiving_message_thread)))
                            .apply {
                                setAction(R.string.retry) {
                                    // Retry re-issues the archive for the same thread object.
                                    removeMessageThread(messageThread)
                                }
                            }
                            .apply {
                                show()
                            }
                }
        )
    }

    /**
     * An indefinite snackbar stays until it is dismissed or its action is used. It is anchored on
     * the recycler, not on getSnackbarAnchor's container.
     */
    private fun makeSnackbar(@Suppress("SameParameterValue") message: String): Snackbar = Snackbar.make(findViewById(R.id.messageThreadRecycler), message, Snackbar.LENGTH_INDEFINITE)
            .apply {
                setActionTextColor(ContextCompat.getColor(this@MessagesActivity, R.color.white))
            }
}
