/*
 * Checks that the overnight reservation screen bounds the check-out days and sends one date per
 * night. Reservations, dates and the space come from the ReservationActivityTest helpers, which
 * seed the stub directly. pick drives a date picker found by its fragment tag, and checkoutDays
 * opens the end picker without choosing and turns its selectable days into offsets from today. The
 * booking is made from the toolbar menu, and the last recorded call is read as the request.
 */
package com.garberen.android.reservations;

import static com.garberen.android.reservations.ReservationActivityTest.day;
import static com.garberen.android.reservations.ReservationActivityTest.reserve;
import static com.garberen.android.reservations.ReservationActivityTest.space;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import com.garberen.android.ApiStubRule;
import com.garberen.android.Application;
import com.garberen.android.ui.reservations.OvernightReservationActivity;
import com.garberen.canvas.R;
import com.garberen.stub.ApiStub;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OvernightReservationActivityTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  /**
   * Set by the test before pick or checkoutDays run, since both read views from it.
   */
  private OvernightReservationActivity activity;

  /** Opens the date picker behind the field and picks the day. */
  private DatePickerDialog pick(int field, String tag, Calendar day) {
    activity.findViewById(field).performClick();
    // Idling lets the dialog's fragment transaction commit, so findFragmentByTag can return it.
    shadowOf(Looper.getMainLooper()).idle();
    DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag(tag);
    // With a null day the picker is only opened to be read, then dismissed.
    if (day != null) {
      // Calendar.MONTH is zero-based, the form onDateSet takes, so it passes straight through.
      picker.getOnDateSetListener().onDateSet(picker, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }
    picker.dismiss();
    // A second of main-looper time lets the dismiss and the listener's effects settle before the
    // next pick.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    return picker;
  }

  /** The days the check-out picker offers, as days from today. */
  private List<Integer> checkoutDays() {
    List<Integer> days = new ArrayList<>();
    for (Calendar c : pick(R.id.endDateInput, "EndDatePicker", null).getSelectableDays()) {
      // The millisecond gap from today at midnight is divided by 86,400,000 and rounded, so an
      // hour gained or lost to a clock change still counts as a whole day: two days ahead at
      // midnight gives 2.
      days.add((int) Math.round((c.getTimeInMillis() - day(0, 0).getTimeInMillis()) / 86_400_000.0));
    }
    return days;
  }

  @Test
  public void aStaySendsOneDatePerNightAndIsBoundedByTheNextReservationAndMaxNights() throws Exception {
    // Another user's overnight stay in s2, from noon on day 3 to noon on day 5, bounds the first
    // choice below.
    reserve(api, "u2", "s2", true, day(3, 12), day(5, 12));
    synchronized (api.stub) { // the stand-in holds the reservations until a start date is picked
      activity = Robolectric.buildActivity(OvernightReservationActivity.class,
          OvernightReservationActivity.Companion.createIntent(Application.getInstance(), space(api, "s2"))).setup().get();
      pick(R.id.startDateInput, "StartDatePicker", day(1, 0));
    }
    // reservations is a private field read by reflection; once it is non-empty the seeded stay has
    // reached the activity.
    ApiStubRule.await(() -> !((List<?>) ReflectionHelpers.getField(activity, "reservations")).isEmpty());
    assertEquals(Arrays.asList(2, 3), checkoutDays()); // check out on the day the next stay starts
    pick(R.id.startDateInput, "StartDatePicker", day(10, 0));
    assertEquals(Arrays.asList(11, 12, 13), checkoutDays()); // three nights at most
    // A start of day 10 and a check-out of day 13 make three nights.
    pick(R.id.endDateInput, "EndDatePicker", day(13, 0));

    ((Toolbar) activity.findViewById(R.id.overnightReservationToolbar)).getMenu()
        .performIdentifierAction(R.id.menuItemBookReservation, 0);
    ApiStubRule.await(activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // The booking is expected to be the last call in the log, with one entry in dates per night:
    // three here.
    ApiStub.Call sent = api.stub.calls.get(api.stub.calls.size() - 1);
    assertEquals(3, sent.body.getAsJsonObject("reservation").getAsJsonArray("dates").size());
  }
}
