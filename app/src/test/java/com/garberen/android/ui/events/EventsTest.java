/*
 * Robolectric tests of the events screens, run against the API stub that the rule holds. The first
 * test goes from a calendar's list to one event's details. It RSVPs with a guest option and then
 * cancels, checking both the views and the JSON the stub keeps. The second test opens details for
 * an event id its calendar lacks and expects an error toast. Each asynchronous step is waited on
 * with ApiStubRule.await before anything is asserted.
 */
package com.garberen.android.ui.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import com.garberen.android.ApiStubRule;
import com.garberen.android.Application;
import com.garberen.canvas.R;
import com.google.gson.JsonObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  @Test
  public void featuredEventHeadsTheListAndDetailsRsvpWithAGuestOptionThenCancel() {
    EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class,
        EventsListActivity.IntentFactory.createIntent(Application.getAppContext(), "b1")).setup().get();
    RecyclerView recycler = list.findViewById(R.id.eventsRecycler);
    // Nothing below can find rows until the list activity has attached an adapter, so the test
    // waits for that first.
    ApiStubRule.await(() -> recycler.getAdapter() != null);
    // An explicit measure and layout at 480 by 3000 pixels makes the RecyclerView create its rows
    // as children. The tall height lets every row fit, so getChildCount sees all four.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 3000);
    assertEquals(4, recycler.getChildCount());
    assertEquals("Rooftop holiday party", text(recycler.getChildAt(0), R.id.featuredEventNameText));
    assertEquals("Wine tasting", text(recycler.getChildAt(2), R.id.eventNameText));

    // A click only records the intent in Robolectric. The details activity is then built from that
    // recorded intent.
    recycler.getChildAt(2).performClick();
    EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class,
        shadowOf(list).getNextStartedActivity()).setup().get();
    assertEquals("Wine tasting", text(details.getWindow().getDecorView(), R.id.eventDetailsName));
    // the details came from the cached calendar
    assertEquals(1, api.stub.calls.stream().filter(c -> c.path.equals("event_calendars/b1")).count());

    ((Spinner) details.findViewById(R.id.eventDetailsGuestOptionsSpinner)).setSelection(1);
    // Guest option index 1 was selected on the line above. The store check below expects its id,
    // g1.
    details.findViewById(R.id.eventDetailsRsvpButton).performClick();
    View cancelGroup = details.findViewById(R.id.eventDetailsCancelGroup);
    // The cancel group showing means the RSVP reply has been applied.
    ApiStubRule.await(() -> cancelGroup.getVisibility() == View.VISIBLE);
    // This is a reference into the stub's store. The final assertion reads this same object again,
    // so it relies on the cancel changing it in place.
    JsonObject event = api.stub.store.getAsJsonArray("event_calendars").get(0).getAsJsonObject()
        .getAsJsonArray("events").get(1).getAsJsonObject();
    assertTrue(event.get("rsvped").getAsBoolean());
    assertEquals("g1", event.get("rsvp_guest_option_id").getAsString());

    details.findViewById(R.id.eventDetailsCancelButton).performClick();
    ApiStubRule.await(() -> cancelGroup.getVisibility() == View.GONE);
    assertEquals(View.VISIBLE, details.findViewById(R.id.eventDetailsRsvpGroup).getVisibility());
    assertFalse(event.get("rsvped").getAsBoolean());
  }

  @Test
  public void anEventMissingFromItsCalendarIsAnError() {
    // Event e9 is opened directly with calendar b1, without going through the list.
    Robolectric.buildActivity(EventDetailsActivity.class,
        EventDetailsActivity.Companion.createIntent(Application.getAppContext(), "e9", "b1")).setup();
    ApiStubRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("This event no longer exists.", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Throws if the id is missing under root or is not a TextView.
   */
  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }
}
