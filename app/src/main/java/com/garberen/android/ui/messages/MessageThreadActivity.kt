/*
 * Shows one message thread in a list and lets the user reply to it. The intent carries either a
 * serialized thread or a bare message id. A thread that has a parent id, or a bare id, is fetched
 * from the server; any other thread is bound as it was passed. bindThread fills the adapter, the
 * toolbar and the reply controls, and it runs again whenever a reply returns a whole thread, while
 * a reply to an existing thread only appends the returned message. A failed fetch shows a snackbar
 * whose action runs the same request again.
 */
package com.garberen.android.ui.messages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.cloudfiveapp.push.GCMIntentService
import com.garberen.android.Application
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RetryableResponseHandler
import com.garberen.android.api.community.SendCommunityReply
import com.garberen.android.maintenance.MaintenanceReplyRequest
import com.garberen.android.messages.FetchThread
import com.garberen.android.messages.MarkThreadRead
import com.garberen.android.messages.SendThreadReply
import com.garberen.android.model.Message
import com.garberen.android.model.MessageThread
import com.garberen.android.model.messagable.CommunityPost
import com.garberen.android.model.messagable.MaintenanceRequestMessagable
import com.garberen.android.ui.messages.adapter.MessagesAdapter
import com.garberen.android.util.BaseActivity
import com.garberen.android.util.ErrorReporter
import com.garberen.canvas.R
import kotlinx.android.synthetic.main.activity_message_thread.*
import org.json.JSONObject

class MessageThreadActivity : BaseActivity() {

    /**
     * Both factories write the extra keys that onCreate reads back, so renaming a key on only one
     * side makes onCreate finish at the final else branch without showing anything.
     */
    companion object IntentFactory {
        fun createIntent(context: Context, messageThread: MessageThread): Intent {
            return Intent(context, MessageThreadActivity::class.java).putExtra("messageThread", messageThread)
        }

        fun createIntentForId(context: Context, messageId: String): Intent {
            return Intent(context, MessageThreadActivity::class.java).putExtra("messageId", messageId)
        }
    }

    private val adapter = MessagesAdapter()

    override fun getScreenTitle() = "Message Thread"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_message_thread)

        messagesRecycler.adapter = adapter
        messagesRecycler.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // This fires only when the list's bottom edge moves up, so the list loses height.
                // The scroll waits 100 ms so it runs after the new layout and keeps the last
                // message in view.
                if (bottom < oldBottom) {
                    messagesRecycler.postDelayed(object : Runnable {
                        override fun run() {
                            scrollToBottom()
                        }
                    }, 100)
                }
            }
        })

        val extras = intent.extras

        // An intent with no extras at all is logged and closed, unlike an intent whose extras hold
        // neither key, which closes silently at the final else branch.
        if (extras == null || extras.isEmpty) {
            ErrorReporter.logMessage("MessageThreadActivity received no extras")
            finish()
            return
        }

        val thread = extras.getSerializable("messageThread") as? MessageThread
        val messageId = extras.getString("messageId")

        if (thread != null) {
            // A thread with a parent id is not bound as passed. It is fetched again by that parent
            // id, and the server's copy is what gets shown.
            if (thread.parentMessageId != null) {
                loadThread(thread.parentMessageId)
            } else {
                bindThread(thread)
            }
        } else if (messageId != null) {
            // The id-only path dismisses the push notification through GCMIntentService before the
            // fetch starts.
            GCMIntentService.cancelNotification(this)
            loadThread(messageId)
        } else {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else ->
                return super.onOptionsItemSelected(item)
        }
    }

    private fun bindThread(thread: MessageThread) {
        adapter.setMessagable(thread.messagable)
        adapter.setMessages(thread.messages)

        // A null subject falls back to the new-message title string.
        basicToolbar.title = thread.subject ?: getString(R.string.title_activity_message_thread_new_message)
        basicToolbar.setNavigationOnClickListener { onBackPressed() }

        // Reply controls need both the thread's replyEnabled and the user's two_way_messaging feature.
        // Otherwise a cannot-reply notice is shown.
        if (thread.replyEnabled && Application.getInstance().currentUser.hasFeature("two_way_messaging")) {
            replyEditText.visibility = View.VISIBLE
            sendButton.visibility = View.VISIBLE
            cannotReplyText.visibility = View.GONE
        } else {
            replyEditText.visibility = View.GONE
            sendButton.visibility = View.GONE
            cannotReplyText.visibility = View.VISIBLE
        }

        // Listeners depend only on replyEnabled, so they are attached even when the controls are
        // hidden by the feature check.
        if (thread.replyEnabled) {
            if (thread.parentMessageId == null) {
                replyEditText.setHint(R.string.hint_start_conversation_directly)
            } else {
                replyEditText.hint = ""
            }
            replyEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                    // The action is handled only for key-down events. A null keyEvent or any other
                    // action returns false, so default editor handling goes on, and so does empty
                    // text. True is returned only after a reply is actually posted.
                    if (keyEvent != null && keyEvent.action == KeyEvent.ACTION_DOWN) {
                        val text = readReplyText()
                        if (!TextUtils.isEmpty(text)) {
                            postReply(thread, text)
                            clearReplyText()
                            return true
                        }
                        return false
                    }
                    return false
                }
            })

            sendButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val text = readReplyText()
                    if (!TextUtils.isEmpty(text)) {
                        postReply(thread, text)
                        clearReplyText()
                    }
                }
            })
        }

        // This runs on every bind, including the rebinds after a reply, so the newest message
        // stays visible.
        scrollToBottom()
    }

    private fun clearReplyText() {
        replyEditText.setText("")
    }

    private fun scrollToBottom() {
        // The position is derived from the adapter's count, so with three messages this scrolls to
        // position 2.
        messagesRecycler.scrollToPosition(adapter.itemCount - 1)
    }

    /**
     * On success the fetched thread is bound first. Then, unless it is new, the server is asked to
     * mark it read using the fetched thread's parent id.
     */
    private fun loadThread(messageId: String) {
        FetchThread(messageId, object : ApiRequest.ApiHandler {
            override fun onSuccess(jsonResult: JSONObject) {
                val thread = MessageThread(jsonResult.getJSONObject("message_thread"))
                bindThread(thread)

                if (!thread.isNew) {
                    MarkThreadRead(thread.parentMessageId, MarkThreadReadCallback()).execute()
                }
            }

            override fun onFailure(code: Int?, message: String?, request: ApiRequest, response: JSONObject?) {
                // The snackbar stays until it is dismissed. Its action holds the failed request,
                // and running it again reports to this same handler.
                Snackbar.make(messageThreadCoordinatorLayout, R.string.error_getting_message_thread, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, RetryClickListener(request)).setActionTextColor(ContextCompat.getColor(this@MessageThreadActivity, android.R.color.white)).show()
            }
        }).execute()
    }

    private fun postReply(thread: MessageThread, text: String) {
        // If keyboard is there, close it.
        val view = this.currentFocus
        if (view != null) {
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        // With no parent id, the reply starts a conversation on the thread's messagable, and the
        // route is chosen by the messagableType string. Each cast throws if the messagable object
        // is not of the class that matches that string. Both routes rebind the whole thread from
        // the response, which also reattaches the reply listeners to the new thread object.
        if (thread.parentMessageId == null) {
            when (thread.messagableType) {
                "CommunityPost" -> {
                    val messagable = thread.messagable as CommunityPost
                    SendCommunityReply(messagable, text, object : RetryableResponseHandler(messageThreadCoordinatorLayout) {
                        override fun onSuccess(jsonResult: JSONObject) {
                            bindThread(MessageThread(jsonResult.getJSONObject("message_thread")))
                        }
                    }).execute()
                    return
                }
                "MaintenanceRequest" -> {
                    val replyMessagable = thread.messagable as MaintenanceRequestMessagable
                    MaintenanceReplyRequest(replyMessagable.requestId, text, object : RetryableResponseHandler(messageThreadCoordinatorLayout) {
                        override fun onSuccess(jsonResult: JSONObject) {
                            bindThread(MessageThread(jsonResult.getJSONObject("message_thread")))
                        }
                    }).execute()
                    return
                }
                else -> {
                    // For an unknown type the reply is only logged and never sent, even though the
                    // caller still clears the typed text.
                    ErrorReporter.logMessage("Unknown messagable type " + thread.messagableType, "error")
                    return
                }
            }
        }

        // A reply to an existing thread appends only the single returned message instead of
        // rebinding the thread.
        SendThreadReply(thread, text, object : RetryableResponseHandler(messageThreadCoordinatorLayout) {
            override fun onSuccess(jsonResult: JSONObject) {
                adapter.addMessage(Message(jsonResult.getJSONObject("message")))
                scrollToBottom()
            }
        }).execute()
    }

    /**
     * The text is not trimmed, so input made only of whitespace counts as non-empty and is sent.
     */
    private fun readReplyText(): String {
        return replyEditText.text.toString()
    }

    /**
     * This class is nested and not inner, so it keeps no reference to the activity. Each
     * successful mark lowers the user's unread count by exactly one, and failures are ignored, so
     * the count is left unchanged.
     */
    private class MarkThreadReadCallback : ApiRequest.ApiHandler {
        override fun onSuccess(jsonResult: JSONObject) {
            val user = Application.getInstance().currentUser
            user.messageUnreadCount = user.messageUnreadCount - 1
        }

        override fun onFailure(code: Int?, message: String?, request: ApiRequest, response: JSONObject?) {}
    }

    // Sends the failed request again when the snackbar action is tapped.
    private class RetryClickListener(private val request: ApiRequest) : View.OnClickListener {
        override fun onClick(view: View?) {
            request.execute()
        }
    }
}
