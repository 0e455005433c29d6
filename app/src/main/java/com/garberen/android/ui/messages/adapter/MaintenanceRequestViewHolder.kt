/*
 * Fills a message row with a maintenance request: an optional image, a status line, the summary,
 * an optional category, and a line about the resident. Known status codes are mapped to localized
 * strings and inserted into a card-info template, and unknown ones are reported and shown as a
 * dash. The row has no click handling.
 */
package com.garberen.android.ui.messages.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import com.garberen.android.Application
import com.garberen.android.model.messagable.MaintenanceRequestMessagable
import com.garberen.android.util.loadImage
import com.garberen.android.util.ErrorReporter
import com.garberen.android.util.setVisible
import com.garberen.canvas.R
import kotlinx.android.synthetic.main.messagable_maintenance_request.view.*

class MaintenanceRequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(maintenanceRequestMessagable: MaintenanceRequestMessagable) {
        // Visibility is set on every bind, so a reused row hides its image when the new request
        // has no image URL.
        itemView.messagableMaintenanceRequestImage.setVisible(!maintenanceRequestMessagable.imageUrl.isNullOrEmpty())
        itemView.messagableMaintenanceRequestImage.loadImage(maintenanceRequestMessagable.imageUrl)
        // Matching is exact and case-sensitive, so a value such as "Open" falls into the else
        // branch, is logged, and appears as "-" in the info line.
        val status = when(maintenanceRequestMessagable.status) {
            "new" -> itemView.context.getString(R.string.messagable_maintenance_request_status_new)
            "open" -> itemView.context.getString(R.string.messagable_maintenance_request_status_open)
            "closed" -> itemView.context.getString(R.string.messagable_maintenance_request_status_closed)
            else -> {
                ErrorReporter.logMessage("Unknown maintenance request status: ${maintenanceRequestMessagable.status}")
                "-"
            }
        }
        itemView.messagableMaintenanceRequestInfoText.text =
                itemView.context.getString(R.string.messagable_maintenance_request_card_info, status)
        itemView.messagableMaintenanceRequestSummaryText.text = maintenanceRequestMessagable.summary
        val category = maintenanceRequestMessagable.category
        // Both visibility and text are set on every bind, so a reused row never keeps an older
        // request's category.
        itemView.messagableMaintenanceRequestCategoryText.setVisible(!category.isNullOrEmpty())
        itemView.messagableMaintenanceRequestCategoryText.text = category
        // When no resident is required, this line shows the current building's name instead of
        // availability, read from the Application instance at bind time.
        itemView.messagableMaintenanceRequestResidentRequiredText.text =
                if (maintenanceRequestMessagable.residentRequired) {
                    itemView.context.getString(R.string.messagable_maintenance_request_resident_availability,
                            maintenanceRequestMessagable.residentAvailability)
                } else {
                    Application.getInstance().currentBuilding.name
                }
    }

}
