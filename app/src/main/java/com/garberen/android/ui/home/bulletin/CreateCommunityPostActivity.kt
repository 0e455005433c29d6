/*
 * Collects a subject, a description and an optional photo and posts them to community_posts.json,
 * then returns to the bulletin board with a success message. Photo capture lives in AddPhotoView,
 * and this activity forwards activity results and permission results to it. After a successful
 * post the photo file is discarded and the activity finishes.
 */
package com.garberen.android.ui.home.bulletin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.garberen.android.api.RetryableResponseHandler
import com.garberen.android.api.request.PostRequest
import com.garberen.android.ui.views.AddPhotoView
import com.garberen.android.util.BaseActivity
import com.garberen.canvas.R
import org.json.JSONObject

/** Posts to the bulletin board: a subject, a description and a photo if the resident takes one. */
class CreateCommunityPostActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, CreateCommunityPostActivity::class.java)
    }

    override fun getScreenTitle() = "New Community Post"

    private lateinit var addPhotoView: AddPhotoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_community_post)
        setTitle(R.string.create_community_post_title)
        setSupportActionBar(findViewById(R.id.basicToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        addPhotoView = findViewById(R.id.add_photo_view)
        val subject = findViewById<EditText>(R.id.post_subject_edittext)
        val description = findViewById<EditText>(R.id.post_description_edittext)
        findViewById<View>(R.id.action_post).setOnClickListener { postButton ->
            val empty = listOf(subject, description).filter { it.text.isBlank() }
            // Every blank field is flagged in one pass, so the user sees all missing fields at
            // once instead of one per tap.
            empty.forEach { it.error = getString(R.string.form_error_required) }
            if (empty.isNotEmpty()) {
                return@setOnClickListener
            }
            // The photo is read from AddPhotoView at the moment of the tap, alongside the two
            // trimmed texts.
            val fields = mapOf("title" to subject.text.trim().toString(), "description" to description.text.trim().toString(),
                    "photo" to addPhotoView.base64EncodedImage)
            PostRequest("community_posts.json", fields, object : RetryableResponseHandler(postButton) {
                override fun onSuccess(jsonResult: JSONObject) {
                    // The local photo is discarded only after the server accepts the post, so
                    // after a failure the photo is still there.
                    addPhotoView.discardPhotoFile()
                    // CLEAR_TOP with SINGLE_TOP brings an existing BulletinActivity in the task to
                    // the front and drops the screens above it, instead of stacking a second
                    // bulletin board.
                    startActivity(BulletinActivity.createIntent(this@CreateCommunityPostActivity, R.string.create_community_post_success)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    finish()
                }
            }, arrayOf("community_posts.json", "community_posts/mine.json")).showProgress().execute()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that AddPhotoView does not handle go on to the base class.
        if (!addPhotoView.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The base class gets the result first; AddPhotoView then gets the request code and grant
        // results.
        addPhotoView.handleRequestPermissionsResult(requestCode, grantResults)
    }
}
