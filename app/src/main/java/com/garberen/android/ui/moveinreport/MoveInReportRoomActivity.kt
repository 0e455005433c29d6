/*
 * Drives one room of a move-in report. It finds the room by the id in its start intent within the
 * report held by Application, shows the room's items through MoveInReportRoomAdapter wrapping
 * RoomItemsAdapter, and sends the user's notes and checks to MoveInReportApi to save, complete,
 * duplicate or skip the room. Each successful save response replaces Application's moveInReport
 * before navigation reads it, and this activity then restarts itself for the previous or next
 * room, or opens the summary after the last one. Photos are taken by a camera app into a private
 * file, added to the item list, then shrunk and uploaded by PhotoUploadTask off the main thread.
 */
package com.garberen.android.ui.moveinreport

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.Toast

import okhttp3.MediaType
import okhttp3.RequestBody

import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.Application
import com.garberen.android.AppResources
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator
import com.garberen.android.moveinreport.MoveInReportApi
import com.garberen.android.moveinreport.MoveInReportApi.MoveInReportResponse
import com.garberen.android.ui.moveinreport.summary.MoveInReportSummaryActivity
import com.garberen.android.util.ResponseCallback
import com.garberen.android.util.showToast
import com.garberen.canvas.R

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class MoveInReportRoomActivity : AppCompatActivity() {
    companion object {
        /**
         * Opens the first room of the current report as a first run, and throws if there is no
         * report or it has no rooms.
         */
        fun createStartIntent(context: Context): Intent {
            val room = Application.getInstance().moveInReport?.rooms?.firstOrNull()
                ?: throw IllegalStateException("Cannot start MoveInReportRoomActivity")
            return createRoomIntent(context, room.id, true)
        }

        /**
         * A first run walks the rooms in order, with a save-and-quit menu and a back button that
         * saves. Otherwise back goes to skipOrCompleteRoom.
         */
        fun createRoomIntent(context: Context, roomId: String, isFirstRun: Boolean): Intent =
            Intent(context, MoveInReportRoomActivity::class.java).apply {
                putExtra("com.garberen.android.extras.room_id", roomId)
                putExtra("com.garberen.android.extras.first_run_through", isFirstRun)
            }

        /**
         * The path depends only on the two ids, so onActivityResult and PhotoUploadTask, which get
         * only ids, rebuild the same file. For example, ids "r1" and "p1" give
         * filesDir/move_in_report/PHOTO_r1_p1.jpg. The folder is created when it is missing.
         */
        private fun buildPhotoFile(context: Context, roomId: String, photoId: String): File {
            val fileName = "PHOTO_${roomId}_$photoId.jpg"
            return File(File(context.filesDir, "move_in_report"), fileName).apply {
                parentFile.mkdirs()
            }
        }
    }

    /**
     * Lazy because the activity's intent is not yet set when fields are initialised.
     */
    private val isFirstRun by lazy {
        intent.extras!!.getBoolean("com.garberen.android.extras.first_run_through")
    }

    private val moveInReportApi = MoveInReportApi.create()

    /**
     * Resolved once, at first use, against the report as it was then. Later saves replace
     * Application's report, but this cached room object is not refreshed.
     */
    private val currentRoom by lazy {
        val roomId = intent.extras!!.getString("com.garberen.android.extras.room_id")
            ?: throw IllegalStateException("Cannot start MoveInReportRoomActivity without roomId")
        moveInReport.rooms.find { it.id == roomId }
            ?: throw IllegalStateException("Cannot start MoveInReportRoomActivity, could not find room with id: $roomId")
    }

    /**
     * The first callback opens the camera for an item id. The second asks for confirmation before
     * deleting a photo on the server.
     */
    private val roomItemsAdapter by lazy {
        val roomItemModels = currentRoom.items.map { item ->
            RoomItemsAdapter.RoomItemModel(item.id, item.name,
                          item.photos.map { photo -> PhotoAdapter.RoomItemPhoto(photo.id, photo.url) },
                          item.notes, item.checked)
        }

        RoomItemsAdapter(
            roomItemModels,
            { roomItemId -> launchCamera(roomItemId) },
            { roomItemId, photoId ->
                AlertDialog.Builder(this)
                    .setTitle(R.string.move_in_report_dialog_delete_title)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.move_in_report_dialog_delete) { _, _ ->
                        deletePhoto(roomItemId, photoId)
                    }
                    .show()
            }
        )
    }

    /**
     * This non-cancelable progress dialog is shown for each save call and closed by the response
     * or error handler.
     */
    private val savingDialog by lazy {
        MaterialDialog.Builder(this)
            .content(R.string.dialog_content_saving).progress(true, 0)
            .widgetColorRes(R.color.colorHeader).cancelable(false).build()
    }

    private val createdPhotoFiles = mutableListOf<File>()
    /**
     * These ids carry state across the permission request and the camera activity. They are not
     * put in the saved-instance bundle, so when they are null onActivityResult records nothing.
     */
    private var pendingRoomId: String? = null
    private var pendingPhotoId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_move_in_report_room)

        // The four room actions are passed as function references, so the controls this adapter
        // renders can call back into this activity.
        val adapter = MoveInReportRoomAdapter(
            roomItemsAdapter,
            isFirstRun,
            currentRoom.description,
            currentRoom.instructions,
            currentRoom.canDuplicate,
            currentRoom.canSkip,
            ::completeRoom,
            ::duplicateRoom,
            ::skipRoom,
            ::skipOrCompleteRoom
        )

        val roomItemsRecycler: RecyclerView = findViewById(AppResources.Id.roomItemsRecycler)
        roomItemsRecycler.adapter = adapter
        roomItemsRecycler.layoutManager = LinearLayoutManager(this)
        roomItemsRecycler.addItemDecoration(SimpleListDividerDecorator(
            ContextCompat.getDrawable(this, R.drawable.list_divider),
            true
        ))

        val toolbar: Toolbar = findViewById(AppResources.Id.toolbar)
        toolbar.setTitle(currentRoom.name)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        if (isFirstRun) {
            // Save-and-quit saves the room and then finishes without opening another room. Other
            // menu items fall through to the default handling.
            toolbar.inflateMenu(R.menu.activity_move_in_report_room)
            toolbar.setOnMenuItemClickListener {
                if (it?.itemId == R.id.action_save_and_quit) {
                    saveThen { finish() }
                    return@setOnMenuItemClickListener true
                }
                super.onOptionsItemSelected(it)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Application.trackScreenView("Move In Report")
    }

    override fun onDestroy() {
        super.onDestroy()
        savingDialog.dismiss()
        // Uploads run on AsyncTask's serial executor, so deleting there waits for those still
        // reading these files.
        val files = createdPhotoFiles.toList()
        AsyncTask.SERIAL_EXECUTOR.execute { files.forEach { it.delete() } }
    }

    override fun onBackPressed() {
        // After a save, the previous room is found by position in the refreshed list. On the first
        // room the index is -1, so getOrNull returns null and the activity only finishes.
        if (isFirstRun) {
            saveThen {
                val previousRoom = moveInReport.rooms
                    .getOrNull(findCurrentRoomIndex() - 1)
                if (previousRoom != null) {
                    startActivity(createRoomIntent(this, previousRoom.id, isFirstRun))
                }
                finish()
            }
        } else {
            skipOrCompleteRoom()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            // Request code 100 matches startActivityForResult in launchCamera. A cancelled capture
            // records no photo. On success the camera has already written to the file built from
            // the pending ids.
            100 -> if (resultCode == Activity.RESULT_OK) {
                val roomId = pendingRoomId
                val photoId = pendingPhotoId

                if (roomId != null && photoId != null) {
                    val photoFile = buildPhotoFile(this, roomId, photoId)
                    // Files are tracked so onDestroy can delete them once their uploads are done.
                    createdPhotoFiles.add(photoFile)
                    roomItemsAdapter.addPhoto(roomId, photoId, photoFile)
                    PhotoUploadTask(this, moveInReportApi).execute(roomId, photoId)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Request code 1000 matches launchCamera's permission request. Empty results, as from
            // an interrupted request, show a toast. When permission is granted, the camera is
            // retried with the stored pendingRoomId.
            1000 -> {
                when {
                    grantResults.isEmpty() -> showToast(R.string.move_in_report_room_permission_not_granted_camera)
                    grantResults[0] == PERMISSION_GRANTED -> pendingRoomId?.let(this::launchCamera)
                    grantResults[0] == PERMISSION_DENIED ->
                        showToast(R.string.move_in_report_room_permission_denied_camera)
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * This getter is read fresh on every access, so navigation sees the report that the last save
     * response put in Application.
     */
    private val moveInReport get() = Application.getInstance().moveInReport ?: throw IllegalStateException("No MoveInReport found")

    private fun launchCamera(roomId: String) {
        // The id is stored before the permission check so onRequestPermissionsResult can retry.
        // The photo id is only created once permission is held.
        pendingRoomId = roomId
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1000)
            return
        }

        pendingPhotoId = UUID.randomUUID().toString()
        val photoFile = buildPhotoFile(this, roomId, pendingPhotoId!!)
        // The FileProvider URI and the grant flags let the camera app write into this app's
        // private files directory.
        val photoUri = FileProvider.getUriForFile(
            this,
            "com.garberen.canvas.fileprovider",
            photoFile
        )

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            if (resolveActivity(packageManager) == null) {
                // Because apply is inline, this return leaves launchCamera itself. When no app can
                // take the picture, nothing is started.
                return
            }

            putExtra(MediaStore.EXTRA_OUTPUT, photoUri)

            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        }
        startActivityForResult(intent, 100)
    }

    private fun deletePhoto(roomId: String, photoId: String) {
        // The photo is removed from the list only after the server confirms. The shared handler
        // also replaces the application's report on success.
        val call = moveInReportApi.removeAttachment(roomId, photoId)
        val saveResponseHandler = createSaveResponseHandler {
            roomItemsAdapter.removePhoto(roomId, photoId)
            showToast(R.string.move_in_report_photo_delete_success)
        }

        call.enqueue(object : Callback<MoveInReportResponse> {
            override fun onResponse(
                call: Call<MoveInReportResponse>, response: Response<MoveInReportResponse>
            ) = saveResponseHandler(response)

            override fun onFailure(call: Call<MoveInReportResponse>, t: Throwable) =
                showToast(R.string.move_in_report_photo_delete_failure)
        })
    }

    /**
     * Only the id, notes and checked flag of each item are sent. Photos go through the separate
     * attachment calls.
     */
    private fun buildRoomRequest() = MoveInReportApi.CompletedMoveInReportRoom(roomItemsAdapter.items.map {
        MoveInReportApi.CompletedMoveInReportRoomItem(it.id, it.notes, it.checked)
    })

    private fun completeRoom() {
        savingDialog.show()
        // On success the activity moves to the next room. duplicateRoom below does the same
        // through a different endpoint.
        moveInReportApi.completeRoom(currentRoom.id, buildRoomRequest()).enqueue(
            ResponseCallback(createSaveResponseHandler { goToNextRoom() }, createErrorHandler())
        )
    }

    private fun duplicateRoom() {
        savingDialog.show()
        moveInReportApi.duplicateRoom(currentRoom.id, buildRoomRequest()).enqueue(
            ResponseCallback(createSaveResponseHandler { goToNextRoom() }, createErrorHandler())
        )
    }

    private fun skipRoom() {
        savingDialog.show()
        // On success a first run moves to the next room. Otherwise the activity just closes.
        moveInReportApi.skipRoom(currentRoom.id).enqueue(
            ResponseCallback(
                createSaveResponseHandler {
                    if (isFirstRun) {
                        goToNextRoom()
                    } else {
                        finish()
                    }
                },
                createErrorHandler()
            )
        )
    }

    /**
     * The caller's action runs only after a successful save, so a failure keeps the user on this
     * room.
     */
    private fun saveThen(onSaved: () -> Unit) {
        savingDialog.show()
        moveInReportApi.saveRoom(currentRoom.id, buildRoomRequest()).enqueue(
            ResponseCallback(createSaveResponseHandler(onSaved), createErrorHandler())
        )
    }

    private fun skipOrCompleteRoom() {
        // Checks alone do not count as content. A skipped room with one note or photo is
        // completed; a skipped room with neither closes without any call; a room that is not
        // skipped is always completed.
        val hasContent = roomItemsAdapter.items.any { !it.notes.isNullOrEmpty() || it.photos.isNotEmpty() }
        if (!currentRoom.skipped || hasContent) {
            savingDialog.show()
            moveInReportApi.completeRoom(currentRoom.id, buildRoomRequest()).enqueue(
                ResponseCallback(createSaveResponseHandler { finish() }, createErrorHandler())
            )
        } else {
            finish()
        }
    }

    /**
     * A null or non-2xx response shows an error toast and never calls onSuccess. On success the
     * report from the body replaces Application's before onSuccess runs, so navigation uses the
     * updated room list.
     */
    private fun createSaveResponseHandler(onSuccess: () -> Unit): ((Response<MoveInReportResponse>?) -> Unit) = { response ->
        savingDialog.dismiss()
        if (response != null && response.isSuccessful) {
            Application.getInstance().moveInReport = response.body()?.moveInReport
            onSuccess()
        } else {
            showToast(R.string.move_in_report_error_communicating_with_server,
                      Toast.LENGTH_LONG)
        }
    }

    /**
     * Given to ResponseCallback alongside the save handler for calls that fail with a Throwable.
     */
    private fun createErrorHandler(): ((Throwable) -> Unit) = { _ ->
        savingDialog.hide()
        showToast(R.string.move_in_report_error_communicating_with_server,
                  Toast.LENGTH_LONG)
    }

    private fun goToNextRoom() {
        // The next room is found by position. With three rooms and the current one at index 2,
        // getOrNull(3) is null and the summary opens. This activity always finishes, so only one
        // room screen stays on the back stack.
        val nextRoom = moveInReport.rooms.getOrNull(findCurrentRoomIndex() + 1)
        if (nextRoom != null) {
            startActivity(createRoomIntent(this, nextRoom.id, isFirstRun))
        } else {
            startActivity(MoveInReportSummaryActivity.createIntent(this))
        }
        finish()
    }

    private fun findCurrentRoomIndex(): Int = moveInReport.rooms
        .indexOfFirst { it.id == currentRoom.id }

    /**
     * Holds only the application context, so a running upload does not keep the activity alive. It
     * expects the parameters as room id, then photo id.
     */
    class PhotoUploadTask constructor(
        context: Context,
        private val moveInReportApi: MoveInReportApi
    ) : AsyncTask<String, Unit, Unit>() {
        @SuppressLint("StaticFieldLeak")
        val context: Context = context.applicationContext

        override fun doInBackground(vararg params: String) = uploadPhoto(*params)

        protected fun uploadPhoto(vararg params: String) {
            val roomId = params[0]
            val photoId = params[1]
            val file = buildPhotoFile(context,
                                      roomId, photoId)

            // An inSampleSize of 2 halves each dimension, so a 4000x3000 capture decodes to
            // 2000x1500.
            val options = BitmapFactory.Options().apply {
                inSampleSize = 2
            }

            // Decoding finishes and the input stream closes before FileOutputStream opens, because
            // opening it truncates the file that is being read. The smaller image then overwrites
            // the same file as a JPEG at quality 75.
            val bitmap = FileInputStream(file).use { BitmapFactory.decodeStream(it, null, options) }
            val fileOutputStream = FileOutputStream(file)

            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream)
            bitmap.recycle()
            fileOutputStream.close()

            var response: Response<MoveInReportResponse>? = null

            val photo = RequestBody.create(
                MediaType.parse("application/octet-stream"),
                file
            )
            try {
                // An IOException leaves response null, which is reported below as a failed upload.
                response = moveInReportApi.addAttachment(roomId, photoId, photo).execute()
            } catch (ignored: IOException) {}

            // Toasts are posted to the main looper because this code runs on the task's background
            // thread.
            Handler(Looper.getMainLooper()).post {
                if (response?.isSuccessful == true) {
                    Toast.makeText(context, R.string.move_in_report_room_photo_upload_success, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(context, R.string.move_in_report_room_photo_upload_failure, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

}
