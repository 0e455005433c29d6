/*
 * Tests the cards in HomeActivity's active-cards layout. Guests, authorized entrants and
 * reservations are removed through each row's options button, and a maintenance review is
 * submitted. setUp builds the activity and keeps its card container. Each test sets the card field
 * to a card title before calling rows, which looks that card up afresh on every call. Results are
 * checked in the views, and also by fetching the current user again through fetchUser, which polls
 * until its callback has filled a one-element array.
 */
package com.garberen.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garberen.android.ApiStubRule;
import com.garberen.android.model.User;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.garberen.android.users.CurrentUserRequest;
import com.garberen.canvas.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A guest, an authorized entrant or a reservation is removed from its My Unit card: confirm,
 * the delete reaches the stand-in, and only then does the row go. A maintenance review is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MyUnitCardsTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  private LinearLayout cards;
  /**
   * Title of the card under test; rows finds the card by this text, so it must be set before rows
   * or confirmDelete runs.
   */
  private String card;

  @Before
  public void setUp() {
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    cards = home.findViewById(R.id.activeCardsLayout);
  }

  @Test
  public void removingAGuestDeletesItAtTheStandInBeforeItsRowGoes() throws Exception {
    card = "Guests";
    // only a guest who has not checked in (v1, not v2) can be removed
    assertEquals(View.GONE, rows().getChildAt(1).findViewById(R.id.myUnitCardRowOptionsButton).getVisibility());
    confirmDelete(0);
    // Read right after the confirm click; the delete completes asynchronously, so both rows are
    // still present here.
    assertEquals(2, rows().getChildCount());
    ApiStubRule.await(() -> rows().getChildCount() == 1);
    assertEquals("Guest removed.", ShadowToast.getTextOfLatestToast());
    // The refetched user keeps only v2 and still has its one authorized entrant, so the delete
    // touched the visitor alone.
    User fetched = fetchUser();
    assertEquals(1, fetched.getVisitors().size());
    assertEquals("v2", fetched.getVisitors().get(0).getId());
    assertEquals(1, fetched.getAuthorizedEntrants().size());
  }

  @Test
  public void aRefusedDeleteKeepsTheRow() {
    card = "Guests";
    api.stub.remove("visitors", "v1"); // gone already: the stand-in answers 404
    confirmDelete(0);
    ApiStubRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
    // A failed delete shows the error toast and leaves both rows in place.
    assertEquals("Could not delete. Please try again.", ShadowToast.getTextOfLatestToast());
    assertEquals(2, rows().getChildCount());
  }

  @Test
  public void removingAnAuthorizedEntrantReachesItsOwnEndpoint() throws Exception {
    card = "Authorized entrants";
    confirmDelete(0);
    // Deleting the only entrant empties its card, while both visitors remain, so this delete did
    // not go to the visitor data.
    ApiStubRule.await(() -> rows().getChildCount() == 0);
    User fetched = fetchUser();
    assertTrue(fetched.getAuthorizedEntrants().isEmpty());
    assertEquals(2, fetched.getVisitors().size());
  }

  @Test
  public void aReservationGoesToTheCalendarOrIsCancelledFromItsOptions() {
    card = "Reservations";
    assertEquals(2, rows().getChildCount()); // rs1 and the parking rentable
    // Option 1 of the options dialog cancels rs1: its row goes and the stub no longer finds it.
    chooseOption(1);
    ApiStubRule.await(() -> rows().getChildCount() == 1);
    assertNull(api.stub.find("reservations", "rs1"));

    // Adds a two-hour reservation to the stub; signIn followed by setUp rebuilds the home screen,
    // so the card loads again with rs9 as its first row.
    api.stub.array("reservations").add(new JsonParser().parse("{\"id\":\"rs9\",\"user_id\":\"u1\","
        + "\"reservable_space_id\":\"s1\",\"reservable_space_name\":\"Roof deck\","
        + "\"starts_at\":\"2027-02-01T15:00:00Z\",\"ends_at\":\"2027-02-01T17:00:00Z\"}"));
    api.signIn();
    setUp();
    chooseOption(0);
    // Option 0 starts an ACTION_EDIT calendar intent titled with the space name; end minus begin
    // is 17:00 minus 15:00, which is 2 h or 7,200,000 ms.
    Intent event = HomeActivityTest.nextStarted();
    assertEquals(Intent.ACTION_EDIT, event.getAction());
    assertEquals("Roof deck", event.getStringExtra("title"));
    assertEquals(7200000L, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0));
  }

  /**
   * Calls onItemSelected directly with a placeholder view and the item text at index which, as a
   * tap on that list item would.
   */
  private void chooseOption(int which) {
    rows().getChildAt(0).findViewById(R.id.myUnitCardRowOptionsButton).performClick();
    MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
    options.onItemSelected(options, new View(cards.getContext()), which, options.getItems().get(which), false);
  }

  @Test
  public void submittingAReviewSendsItsAnswersAndTheCardGoes() {
    // This local card is the review card's view and hides the field of the same name for the rest
    // of the method.
    View card = HomeActivityTest.card(cards, "How did we do?");
    ((RatingBar) card.findViewById(R.id.maintenanceReviewCardRatingBar)).setRating(4);
    ((EditText) card.findViewById(R.id.maintenanceReviewCardAdditionalFeedbackInput)).setText("Quick fix");
    card.findViewById(R.id.maintenanceReviewCardSubmitButton).performClick();
    // The review card leaves the layout once the review is submitted; afterwards the user has no
    // pending reviews.
    ApiStubRule.await(() -> !HomeActivityTest.texts(cards).contains("How did we do?"));
    assertTrue(fetchUser().getMaintenanceReviews().isEmpty());
    JsonObject sent = api.stub.array("submitted_maintenance_reviews").get(0).getAsJsonObject();
    // A rating bar set to 4 is stored in the submitted JSON as the string "4".
    assertEquals("4", sent.get("rating").getAsString());
    assertEquals("Quick fix", sent.get("feedback").getAsString());
  }

  private LinearLayout rows() {
    return HomeActivityTest.card(cards, card).findViewById(R.id.myUnitCardRowLayout);
  }

  /**
   * Opens the row's options dialog and presses its positive button, which confirms the delete.
   */
  private void confirmDelete(int row) {
    rows().getChildAt(row).findViewById(R.id.myUnitCardRowOptionsButton).performClick();
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
  }

  /** users/current.json as the stand-in answers it now. */
  private static User fetchUser() {
    // A one-element array lets the lambda hand the user out; the error callback does nothing, so
    // on a failed fetch user[0] stays null and the await's condition never becomes true.
    User[] user = {null};
    CurrentUserRequest.Companion.fetchCurrentUser(json -> {
      user[0] = new User(json);
      // The callback is a Kotlin function type, so Java has to return null for its Unit result.
      return null;
    }, (status, message, request, json) -> null);
    ApiStubRule.await(() -> user[0] != null);
    return user[0];
  }
}
