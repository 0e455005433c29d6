/*
 * Checks the reservable spaces list and what a tap on each entry does. After the list reaches five
 * child views they are split by type into spaces and rentables, since the two fetches can land in
 * either order. The first two spaces must open the hourly and the overnight booking screens. The
 * third, one residents may not book, starts a dial intent, and after the telephony shadow reports
 * no phone radio it copies the number and shows a toast instead. The first rentable's label is
 * checked last.
 */
package com.garberen.android.reservations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.garberen.android.ApiStubRule;
import com.garberen.android.ui.reservations.OvernightReservationActivity;
import com.garberen.android.ui.reservations.ReservableSpacesActivity;
import com.garberen.android.ui.reservations.ReservationActivity;
import com.garberen.android.ui.views.ReservableSpaceView;
import com.garberen.canvas.R;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The spaces and rentables, and where a tap on a space leads. */
@RunWith(RobolectricTestRunner.class)
public class ReservableSpacesActivityTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  @Test
  public void spacesAndRentablesAreListedAndATapOpensTheirBookingOrTheStaffsPhone() {
    ReservableSpacesActivity activity = Robolectric.buildActivity(ReservableSpacesActivity.class,
        ReservableSpacesActivity.Companion.createIntent(RuntimeEnvironment.getApplication())).setup().get();
    ViewGroup list = activity.findViewById(R.id.reservable_spaces_layout);
    // Five views in all are expected; the checks below need at least three spaces and one rentable
    // among them.
    ApiStubRule.await(() -> list.getChildCount() == 5);
    // spaces and rentables are fetched at once, so either may be added to the list first
    List<View> spaces = new ArrayList<>();
    List<View> rentables = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      (list.getChildAt(i) instanceof ReservableSpaceView ? spaces : rentables).add(list.getChildAt(i));
    }
    // Entry i is the screen spaces.get(i) must open.
    String[] opens = {ReservationActivity.class.getName(), OvernightReservationActivity.class.getName()};
    for (int i = 0; i < 2; i++) {
      spaces.get(i).findViewById(R.id.reservable_space_relative_layout).performClick();
      // getNextStartedActivity removes the intent it returns, so each click's intent is read right
      // after that click.
      assertEquals(opens[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
    // a space residents may not book: the staff's phone is dialled, or copied without a phone radio
    View staffOnly = spaces.get(2).findViewById(R.id.reservable_space_relative_layout);
    staffOnly.performClick();
    // With the default phone type the tap starts an intent whose data is a tel: URI.
    assertEquals("tel:555-0199", shadowOf(activity).getNextStartedActivity().getDataString());
    // PHONE_TYPE_NONE makes the device appear to have no phone radio, which switches the tap to
    // copying.
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    // Lets the main looper settle before the second tap.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    staffOnly.performClick();
    // The clipboard holds the bare number, without the tel: scheme.
    assertEquals("555-0199", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
        .getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals(activity.getString(R.string.phone_number_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    assertEquals("Bike locker B-3", ((TextView) rentables.get(0).findViewById(R.id.rentableText)).getText().toString());
  }
}
