/*
 * Builds a read-only card for one ReservableSpace. The constructor inflates the layout into itself
 * and fills in the name. It then either fills or hides the description row and the maximum-time
 * row. Last, it marks spaces that residents cannot book with a phone icon and a contact-staff
 * note. The space is kept so callers can get it back from the view.
 */
package com.garberen.android.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garberen.android.model.ReservableSpace;
import com.garberen.canvas.R;

import java.text.DecimalFormat;

/**
 * Lint's view-constructor warning is silenced because the only constructor needs a
 * ReservableSpace, so this view can only be built in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class ReservableSpaceView extends RelativeLayout {
  private ReservableSpace reservableSpace;

  public ReservableSpaceView(Context context, ReservableSpace reservableSpace) {
    super(context);
    inflate(context, R.layout.md_reservable_space_layout, this);

    this.reservableSpace = reservableSpace;

    ((TextView)findViewById(R.id.name_text)).setText(reservableSpace.getName());
    if (!TextUtils.isEmpty(reservableSpace.getDescription())) {
      ((TextView)findViewById(R.id.description_text)).setText(reservableSpace.getDescription());
    } else {
      findViewById(R.id.description_layout).setVisibility(View.GONE);
    }

    Double maximumReservationTime;
    if ((maximumReservationTime = reservableSpace.getMaxReservationTime()) != null) {
      // With the separator hidden, a whole number of hours such as 2.0 prints as 2, while 1.5
      // prints as 1.5.
      DecimalFormat df = new DecimalFormat();
      df.setDecimalSeparatorAlwaysShown(false);
      ((TextView)findViewById(R.id.maximum_reservation_time_text)).setText(context.getString(R.string.formatted_maximum_reservation_time_hours, df.format(maximumReservationTime)));
    } else {
      findViewById(R.id.maximum_reservation_time_layout).setVisibility(View.GONE);
    }

    if (reservableSpace.getDisallowResidentReservations()) {
      ImageView phoneIcon = findViewById(R.id.reservable_spaces_icon);
      phoneIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.md_phone));
      phoneIcon.setContentDescription(context.getString(R.string.content_description_reservable_space_call_staff_icon));
      findViewById(R.id.contact_staff_text).setVisibility(View.VISIBLE);
    }
  }

  public ReservableSpace getReservableSpace() {
    return reservableSpace;
  }
}
