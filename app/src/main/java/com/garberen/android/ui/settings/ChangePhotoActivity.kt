package com.garberen.android.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.garberen.android.Application
import com.garberen.android.api.RetryableResponseHandler
import com.garberen.android.api.request.PostRequest
import com.garberen.android.ui.home.settings.SettingsActivity
import com.garberen.android.ui.views.AddPhotoView
import com.garberen.android.users.CurrentUserRequest
import com.garberen.android.util.BaseActivity
import com.garberen.android.util.showErrorToast
import com.garberen.android.util.showToast
import com.garberen.canvas.R
import org.json.JSONObject

/**
 * Takes or picks a photo and makes it the resident's avatar. The user is fetched again before
 * returning, so Settings (request 332) and the drawer header show the new photo.
 */
class ChangePhotoActivity : BaseActivity() {

    override fun getScreenTitle() = "Change Photo"

    private lateinit var addPhotoView: AddPhotoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_photo)
        setTitle(R.string.change_photo_title)
        setSupportActionBar(findViewById(R.id.basicToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        addPhotoView = findViewById(R.id.add_photo_view)
        findViewById<View>(R.id.pick_photo_button).setOnClickListener { addPhotoView.pickPhoto() }
        findViewById<View>(R.id.submit).setOnClickListener { submit ->
            val photo = addPhotoView.base64EncodedImage
            if (photo.isEmpty()) {
                showToast(R.string.change_photo_none)
                return@setOnClickListener
            }
            PostRequest("users/photo.json", mapOf("photo" to photo), object : RetryableResponseHandler(submit) {
                override fun onSuccess(jsonResult: JSONObject) {
                    CurrentUserRequest.fetchCurrentUser({ user ->
                        Application.getInstance().setUserFromJson(user)
                        addPhotoView.discardPhotoFile()
                        setResult(Activity.RESULT_OK)
                        startActivity(SettingsActivity.createIntent(this@ChangePhotoActivity, R.string.change_photo_success)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        finish()
                    }, { _, message, _, _ -> showErrorToast(message) })
                }
            }).showProgress().execute()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!addPhotoView.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        addPhotoView.handleRequestPermissionsResult(requestCode, grantResults)
    }
}
