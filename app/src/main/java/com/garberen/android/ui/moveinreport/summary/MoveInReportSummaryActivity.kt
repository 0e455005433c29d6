package com.garberen.android.ui.moveinreport.summary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.garberen.android.Application
import com.garberen.android.api.ApiResponse
import com.garberen.android.model.MoveInReport
import com.garberen.android.moveinreport.MoveInReportApi
import com.garberen.android.ui.moveinreport.MoveInReportRoomActivity
import com.garberen.android.util.BaseActivity
import com.garberen.android.util.ResponseCallback
import com.garberen.android.util.inflateView
import com.garberen.android.util.parseErrorMessage
import com.garberen.android.util.setVisible
import com.garberen.android.util.showErrorToast
import com.garberen.android.util.showToast
import com.garberen.android.util.toPngBody
import com.garberen.canvas.R

/**
 * The report's rooms with their state (a tap reopens one), then the resident agrees and signs to
 * finalize the report. On success it closes, leaving the screen beneath in front.
 */
class MoveInReportSummaryActivity : BaseActivity() {
    companion object {
        fun createIntent(context: Context) = Intent(context, MoveInReportSummaryActivity::class.java)
    }

    override fun getScreenTitle() = "Move In Report Summary"

    private val signaturePad by lazy { findViewById<SignaturePad>(R.id.signaturePad) }
    private val submitButton by lazy { findViewById<View>(R.id.submitSignature) }
    private val agreeCheckbox by lazy { findViewById<CheckBox>(R.id.checkboxAgree) }
    private val roomsRecycler by lazy { findViewById<RecyclerView>(R.id.roomsRecycler) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_move_in_report_summary)
        findViewById<Toolbar>(R.id.basicToolbar).apply {
            setTitle(R.string.move_in_report_summary_title)
            setNavigationOnClickListener { onBackPressed() }
        }
        roomsRecycler.layoutManager = LinearLayoutManager(this)
        roomsRecycler.isNestedScrollingEnabled = false

        // The Finish button hides itself and reveals the signing section, which is the parent view
        // of legalText.
        findViewById<View>(R.id.finishReport).setOnClickListener {
            it.setVisible(false)
            (findViewById<View>(R.id.legalText).parent as View).setVisible(true) // the signing part
        }
        // Submit is re-evaluated on every change to either the checkbox or the signature.
        agreeCheckbox.setOnCheckedChangeListener { _, _ -> updateSubmit() }
        signaturePad.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() = findViewById<View>(R.id.signaturePadHint).setVisible(false)
            override fun onSigned() = updateSubmit()
            override fun onClear() {
                findViewById<View>(R.id.signaturePadHint).setVisible(true)
                updateSubmit()
            }
        })
        findViewById<View>(R.id.clearSignaturePadButton).setOnClickListener { signaturePad.clear() }
        submitButton.setOnClickListener { submit() }
    }

    override fun onResume() {
        super.onResume()
        // A reopened room may have changed the report.
        val report = Application.getInstance().moveInReport ?: return finish()
        // A new adapter on every resume shows completion changes made in a reopened room.
        roomsRecycler.adapter = RoomsAdapter(report.rooms)
    }

    private fun updateSubmit() {
        // Submit needs both the agreement and a signature.
        submitButton.isEnabled = agreeCheckbox.isChecked && !signaturePad.isEmpty
    }

    private fun submit() {
        // Nothing is sent without a report.
        val report = Application.getInstance().moveInReport ?: return
        // Submit is disabled while sending so one signature is not sent twice. Both failure paths
        // re-enable it through updateSubmit.
        submitButton.isEnabled = false
        MoveInReportApi.create().finalizeMoveInReport(report.id, signaturePad.signatureBitmap.toPngBody()).enqueue(
            ResponseCallback<ApiResponse>({ response ->
                if (response.isSuccessful && response.body()?.success == true) {
                    // The complete flag is applied to the report read before the call, not to any
                    // copy stored since.
                    Application.getInstance().moveInReport = report.copy(isComplete = true)
                    showToast(R.string.move_in_report_message_success)
                    finish()
                } else {
                    updateSubmit()
                    showErrorToast(response.parseErrorMessage())
                }
            }, {
                updateSubmit()
                showErrorToast()
            })
        )
    }

    private inner class RoomsAdapter(private val rooms: List<MoveInReport.Room>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rooms.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(parent.inflateView(R.layout.move_in_report_summary_room)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val room = rooms[position]
            holder.itemView.findViewById<TextView>(R.id.roomName).text = room.name
            holder.itemView.findViewById<View>(R.id.roomCompleteIndicator).setVisible(room.complete)
            holder.itemView.setOnClickListener {
                // The room reopens with isFirstRun false, so it shows Save instead of Next and has
                // no save-and-quit menu.
                startActivity(MoveInReportRoomActivity.createRoomIntent(this@MoveInReportSummaryActivity, room.id, false))
            }
        }
    }
}
