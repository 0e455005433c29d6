package com.garberen.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garberen.android.ApiStubRule;
import com.garberen.android.Application;
import com.garberen.android.model.Reservation;
import com.garberen.android.model.User;
import com.garberen.android.ui.home.myunit.card.AuthorizedEntrantCards;
import com.garberen.android.ui.home.myunit.card.GuestCards;
import com.garberen.android.ui.home.myunit.card.MaintenanceReviewCard;
import com.garberen.android.ui.home.myunit.card.ReservationsCard;
import com.garberen.android.users.CurrentUserRequest;
import com.garberen.canvas.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J3: a guest, an authorized entrant or a reservation is removed from its My Unit card: confirm,
 * the delete reaches the stand-in, and only then does the row go. J2: a maintenance review is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MyUnitCardsTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  private LinearLayout cards;

  @Before
  public void setUp() {
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    cards = new LinearLayout(activity);
    activity.setContentView(cards);
  }

  @Test
  public void removingAGuestDeletesItAtTheStandInBeforeItsRowGoes() throws Exception {
    GuestCards.INSTANCE.addGuestsCard(user().getVisitors(), cards, () -> null);
    // only a guest who has not checked in (v1, not v2) can be removed
    assertEquals(View.GONE, rows().getChildAt(1).findViewById(R.id.myUnitCardRowOptionsButton).getVisibility());
    confirmDelete(0);
    assertEquals(2, rows().getChildCount());
    ApiStubRule.await(() -> rows().getChildCount() == 1);
    assertEquals("Guest removed.", ShadowToast.getTextOfLatestToast());
    User fetched = fetchUser();
    assertEquals(1, fetched.getVisitors().size());
    assertEquals("v2", fetched.getVisitors().get(0).getId());
    assertEquals(1, fetched.getAuthorizedEntrants().size());
  }

  @Test
  public void aRefusedDeleteKeepsTheRow() {
    GuestCards.INSTANCE.addGuestsCard(user().getVisitors(), cards, () -> null);
    api.stub.remove("visitors", "v1"); // gone already: the stand-in answers 404
    confirmDelete(0);
    ApiStubRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Could not delete. Please try again.", ShadowToast.getTextOfLatestToast());
    assertEquals(2, rows().getChildCount());
  }

  @Test
  public void removingAnAuthorizedEntrantReachesItsOwnEndpoint() throws Exception {
    AuthorizedEntrantCards.INSTANCE.addEntrantsCard(user().getAuthorizedEntrants(), cards, () -> null);
    confirmDelete(0);
    ApiStubRule.await(() -> rows().getChildCount() == 0);
    User fetched = fetchUser();
    assertTrue(fetched.getAuthorizedEntrants().isEmpty());
    assertEquals(2, fetched.getVisitors().size());
  }

  @Test
  public void cancellingAReservationFromItsOptions() throws Exception {
    String json = "{\"id\":\"res1\",\"user_id\":\"u1\",\"reservable_space_id\":\"s1\","
        + "\"reservable_space_name\":\"Roof deck\",\"starts_at\":\"2026-12-20T15:00:00Z\",\"ends_at\":\"2026-12-20T17:00:00Z\"}";
    api.stub.array("reservations").add(new JsonParser().parse(json));
    ReservationsCard.INSTANCE.addReservations(Collections.singletonList(new Reservation(new JSONObject(json))),
        Collections.emptyList(), cards, () -> null);
    rows().getChildAt(0).findViewById(R.id.myUnitCardRowOptionsButton).performClick();
    MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
    assertEquals("Cancel reservation", options.getItems().get(1).toString());
    options.onItemSelected(options, new View(cards.getContext()), 1, options.getItems().get(1), false);
    ApiStubRule.await(() -> rows().getChildCount() == 0);
    assertNull(api.stub.find("reservations", "res1"));
  }

  @Test
  public void submittingAReviewSendsItsAnswersAndTheCardGoes() {
    MaintenanceReviewCard.INSTANCE.addMaintenanceReview(user().getMaintenanceReviews().get(0), cards);
    View card = cards.getChildAt(0);
    ((RatingBar) card.findViewById(R.id.maintenanceReviewCardRatingBar)).setRating(4);
    ((EditText) card.findViewById(R.id.maintenanceReviewCardAdditionalFeedbackInput)).setText("Quick fix");
    card.findViewById(R.id.maintenanceReviewCardSubmitButton).performClick();
    ApiStubRule.await(() -> cards.getChildCount() == 0);
    assertTrue(fetchUser().getMaintenanceReviews().isEmpty());
    JsonObject sent = api.stub.array("submitted_maintenance_reviews").get(0).getAsJsonObject();
    assertEquals("4", sent.get("rating").getAsString());
    assertEquals("Quick fix", sent.get("feedback").getAsString());
  }

  private static User user() {
    return Application.getInstance().getCurrentUser();
  }

  private LinearLayout rows() {
    return cards.getChildAt(0).findViewById(R.id.myUnitCardRowLayout);
  }

  private void confirmDelete(int row) {
    rows().getChildAt(row).findViewById(R.id.myUnitCardRowOptionsButton).performClick();
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
  }

  /** users/current.json as the stand-in answers it now. */
  private static User fetchUser() {
    User[] user = {null};
    CurrentUserRequest.Companion.fetchCurrentUser(json -> {
      user[0] = new User(json);
      return null;
    }, (status, message, request, json) -> null);
    ApiStubRule.await(() -> user[0] != null);
    return user[0];
  }
}
