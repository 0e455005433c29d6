/*
 * Checks the session that ApiStubRule's sign-in leaves behind: the current user and building as
 * parsed from the server's users/current.json, and what logging out clears and starts. A last test
 * checks that reservations come out ordered by start time, whatever order the JSON lists them in.
 */
package com.garberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.garberen.android.model.Reservation;
import com.garberen.android.model.User;
import com.garberen.android.ui.firsttimeuser.LoginIntroActivity;
import java.io.File;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  @Test
  public void theCurrentUsersFeaturesListsAndBuildingParseFromTheServersJson() {
    // Every expected value below comes from the seed data the ApiStub server serves, so changing
    // that data means changing these expectations.
    User user = Application.getInstance().getCurrentUser();
    assertEquals("Jordan Rivera", user.getDisplayName());
    assertTrue(user.hasFeature("marketplace"));
    assertFalse(user.hasFeature("payments_portal"));
    assertEquals(2, user.getVisitors().size());
    // A visitor who has not checked in yet has a null check-in time rather than a default date.
    assertNull(user.getVisitors().get(0).getCheckedInAt());
    assertEquals(2026, user.getVisitors().get(1).getCheckedInAt().get(Calendar.YEAR));
    assertEquals("Sparkle Cleaning", user.getAuthorizedEntrants().get(0).getCompany());
    assertNull(user.getMaintenanceRequests().get(0).getMessageThreadId());
    assertEquals("1,850.00", user.getRentCardData().getValue());
    assertEquals(3, Application.getInstance().getCurrentBuilding().getBuildingTiles().size());
    assertEquals("FAQ", Application.getInstance().getCurrentBuilding().getFavoritesTileset().getName());
  }

  @Test
  public void signingOutClearsTheSessionAndItsCacheAndOpensTheLoginIntro() throws Exception {
    assertNotNull(Application.getInstance().getSessionToken());
    // A file under the cache's api directory, which logging out is expected to delete. Asserting
    // on mkdirs also requires that this directory does not exist yet.
    File cached = new File(Application.getInstance().getCacheDir(), "api/x");
    assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());

    Application.getInstance().logoutUser();

    assertNull(Application.getInstance().getSessionToken());
    assertNull(Application.getInstance().getToken());
    assertFalse(cached.exists());
    // getNextStartedActivity returns the intent the application started during logout.
    Intent next = shadowOf(Application.getInstance()).getNextStartedActivity();
    assertEquals(LoginIntroActivity.class.getName(), next.getComponent().getClassName());
    // nothing signed in stays under the intro
    int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    // Masking keeps only these two flags, so any other flags on the intent don't matter.
    assertEquals(task, next.getFlags() & task);
  }

  @Test
  public void reservationsAreSortedByStart() throws JSONException {
    // The JSON lists the later reservation first (id 2, which starts a day after id 1), so
    // parseList must swap them.
    List<Reservation> reservations = Reservation.parseList(new JSONArray(
        "[{\"id\":\"2\",\"user_id\":\"u1\",\"reservable_space_id\":\"s1\",\"reservable_space_name\":\"Gym\","
            + "\"starts_at\":\"2026-12-20T15:00:00Z\",\"ends_at\":\"2026-12-20T16:00:00Z\"},"
            + "{\"id\":\"1\",\"user_id\":\"u1\",\"reservable_space_id\":\"s1\",\"reservable_space_name\":\"Gym\","
            + "\"starts_at\":\"2026-12-19T15:00:00Z\",\"ends_at\":\"2026-12-19T16:00:00Z\"}]"));
    assertEquals("1", reservations.get(0).getId());
    assertEquals("2", reservations.get(1).getId());
  }
}
