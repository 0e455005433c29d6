/*
 * Tests hourly bookings in ReservationActivity for space s1 against the stub, and holds the
 * helpers the overnight test imports. A booking follows the user's path: onEmptyViewClicked opens
 * the TimeRangePickerDialog, the hour pickers are set and the positive button submits. Refused
 * bookings are recognised by their toast text with no POST in the stub's log; accepted ones by one
 * POST and the submitted toast. A reload reads events back through onMonthChange to confirm the
 * server copy shows on the week view.
 */
package com.garberen.android.reservations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.NumberPicker;
import com.alamkanak.weekview.WeekViewEvent;
import com.garberen.android.ApiStubRule;
import com.garberen.android.Application;
import com.garberen.android.model.ReservableSpace;
import com.garberen.android.ui.reservations.ReservationActivity;
import com.garberen.android.ui.views.TimeRangePickerDialog;
import com.garberen.canvas.R;
import com.garberen.stub.ApiStub;
import com.google.gson.JsonObject;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ReservationActivityTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  /** The seeded space s1 (hourly, 8 to 21, at most 2 hours) or s2 (overnight, at most 3 nights). */
  static ReservableSpace space(ApiStubRule api, String id) throws Exception {
    // The stub's Gson array is turned into org.json for parseList; an unknown id fails with an
    // AssertionError naming the id.
    for (ReservableSpace s : ReservableSpace.Companion.parseList(new JSONArray(api.stub.array("reservable_spaces").toString()))) {
      if (s.getId().equals(id)) return s;
    }
    throw new AssertionError(id);
  }

  /** Today plus days, at hour:00 local time. */
  static Calendar day(int days, int hour) {
    Calendar c = Calendar.getInstance();
    // Adding to DAY_OF_YEAR carries into the month and year, so a few days ahead of the month's
    // end lands in the next month; negative days go back.
    c.add(Calendar.DAY_OF_YEAR, days);
    c.set(Calendar.HOUR_OF_DAY, hour);
    // Minutes, seconds and milliseconds are zeroed so times compare exactly by millis, as the
    // week-view lookup below does.
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c;
  }

  /**
   * Writes a reservation straight into the stub's reservations array, bypassing the app; the space
   * id also serves as its name.
   */
  static void reserve(ApiStubRule api, String user, String space, boolean overnight, Calendar start, Calendar end) {
    JsonObject r = new JsonObject();
    r.addProperty("id", api.stub.newId());
    r.addProperty("user_id", user);
    r.addProperty("reservable_space_id", space);
    r.addProperty("reservable_space_name", space);
    r.addProperty("overnight", overnight);
    r.addProperty("starts_at", ApiStub.iso(start.getTime()));
    r.addProperty("ends_at", ApiStub.iso(end.getTime()));
    api.stub.array("reservations").add(r);
  }

  private ReservationActivity open() throws Exception {
    ReservationActivity activity = Robolectric.buildActivity(ReservationActivity.class,
        ReservationActivity.Companion.createIntent(Application.getInstance(), space(api, "s1"))).setup().get();
    // The week view is looked up until present, so callers get a laid-out screen.
    ApiStubRule.await(() -> activity.findViewById(R.id.week_view) != null);
    return activity;
  }

  /** Taps the open hour of the week view; the picker opens on it. */
  private View tap(ReservationActivity activity, Calendar time) {
    // Calls the empty-slot handler directly rather than touching the week view; idling commits the
    // dialog so it can be found under the tag dialog.
    activity.onEmptyViewClicked(time);
    shadowOf(Looper.getMainLooper()).idle();
    return ((TimeRangePickerDialog) activity.getFragmentManager().findFragmentByTag("dialog")).getView();
  }

  private static NumberPicker picker(View dialog, int id) {
    return dialog.findViewById(id);
  }

  private void book(ReservationActivity activity, Calendar day, int startHour, int endHour) {
    View dialog = tap(activity, day);
    // NumberPicker.setValue does not call the change listener, so these hours go in as given
    // without the am/pm syncing that flip triggers.
    picker(dialog, R.id.start_time_hour_picker).setValue(startHour);
    picker(dialog, R.id.end_time_hour_picker).setValue(endHour);
    dialog.findViewById(R.id.positive_button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private long posts() {
    // Counts every POST in the log, so a refused booking leaves the count unchanged.
    return api.stub.calls.stream().filter(c -> c.method.equals("POST")).count();
  }

  @Test
  public void anHourlyBookingOnFreeTimeReachesTheServerAndShowsOnTheWeekViewAfterReload() throws Exception {
    Calendar start = day(1, 10);
    book(open(), start, 10, 11);
    // The POST is awaited first and the toast second, as the toast follows the server's reply.
    ApiStubRule.await(() -> posts() == 1);
    ApiStubRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(Application.getInstance().getString(R.string.msg_reservation_submitted), ShadowToast.getTextOfLatestToast());
    JsonObject sent = api.stub.calls.get(api.stub.calls.size() - 1).body.getAsJsonObject("reservation");
    // starts_at is sent as epoch milliseconds in a string, equal to start because day zeroed
    // everything below the hour.
    assertEquals(String.valueOf(start.getTimeInMillis()), sent.get("starts_at").getAsString());

    ReservationActivity reloaded = open();
    // onMonthChange takes a 1-based month, so Calendar.MONTH is shifted by one.
    List<WeekViewEvent> events = reloaded.onMonthChange(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1);
    WeekViewEvent mine = events.stream().filter(e -> e.getStartTime().getTimeInMillis() == start.getTimeInMillis())
        .findFirst().orElseThrow(AssertionError::new);
    // The event title shows start and end as 12-hour times with am or pm.
    assertEquals(reloaded.getString(R.string.formatted_reservation_event_title, "10:00am", "11:00am"), mine.getName());
    // The reloaded booking is drawn in colorHeader.
    assertEquals(ContextCompat.getColor(reloaded, R.color.colorHeader), mine.getColor());
  }

  @Test
  public void eachBookingRuleRefusesItsCaseAndTouchingRangesPass() throws Exception {
    // Two seeded bookings: one under u2 from 10 to 12 on day 1 and one under u1 from 10 to 11 on
    // day 2; the overlap and one-a-day cases below are built on them.
    reserve(api, "u2", "s1", false, day(1, 10), day(1, 12));
    reserve(api, "u1", "s1", false, day(2, 10), day(2, 11));
    ReservationActivity activity = open();
    // Each row gives the day, start hour, end hour and expected toast; for example, 9 to 12 is
    // three hours, over s1's two-hour limit.
    Object[][] cases = {
        {day(3, 11), 11, 10, "end time is before start time"},
        {day(3, 9), 9, 12, "reservation too long"},
        {day(-1, 10), 10, 11, "start time is in the past"},
        {day(2, 14), 14, 15, "you can't create more than one a day"},
        {day(1, 11), 11, 13, "you cannot overlap other reservations"},
    };
    for (Object[] c : cases) {
      book(activity, (Calendar) c[0], (Integer) c[1], (Integer) c[2]);
      assertEquals(c[3], ShadowToast.getTextOfLatestToast());
    }
    // None of the five refused bookings may have sent a request.
    assertEquals(0, posts());

    // 12 to 13 on day 1 starts exactly when u2's booking ends, so ranges that only touch must be
    // accepted.
    book(activity, day(1, 12), 12, 13);
    ApiStubRule.await(() -> posts() == 1);
    ApiStubRule.await(() -> activity.getString(R.string.msg_reservation_submitted).equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void theTimeRangePickerKeepsAmPmInStepAndHoursWithinTheSpacesHours() throws Exception {
    // Tapping 13:00 opens the picker with both am/pm pickers on 1, the afternoon value.
    View dialog = tap(open(), day(1, 13));
    NumberPicker startHour = picker(dialog, R.id.start_time_hour_picker);
    NumberPicker startAmPm = picker(dialog, R.id.start_time_am_pm_picker);
    NumberPicker endAmPm = picker(dialog, R.id.end_time_am_pm_picker);
    assertEquals(1, startAmPm.getValue());
    assertEquals(1, endAmPm.getValue());

    flip(startAmPm, 0); // 1 AM is before the space opens at 8
    assertEquals(8, startHour.getValue());
    // Moving to hour 11 through the listener brings the start am/pm back to 0.
    flip(startHour, 11);
    assertEquals(0, startAmPm.getValue());
    flip(startAmPm, 1); // 11 PM is after it closes (21, so 22 at the latest)
    assertEquals(22, startHour.getValue());
    // Hour 12 counts as afternoon, so the start am/pm returns to 1.
    flip(startHour, 12);
    assertEquals(1, startAmPm.getValue());
  }

  /** Changes the picker's value the way a swipe does, telling its listener. */
  private static void flip(NumberPicker picker, int value) {
    // setValueInternal is NumberPicker's private setter; passing true makes it notify the change
    // listener, which public setValue does not.
    ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
        ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
  }
}
