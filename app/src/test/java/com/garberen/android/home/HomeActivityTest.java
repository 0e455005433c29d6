/*
 * Drives the home screen against the ApiStub server. Tests change the server's data by editing
 * api.stub.store, the live JSON it answers from, then call api.signIn to reload the current user
 * before building a new HomeActivity. An activity already running picks up changes on resume
 * instead, which the tests detect by counting users/current.json calls. Helpers find cards by the
 * texts they contain, reach the drawer through reflection and read the first pixel of drawn images
 * to tell the placeholder from a loaded photo.
 */
package com.garberen.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import com.garberen.android.ApiStubRule;
import com.garberen.android.AppPreferences;
import com.garberen.android.Application;
import com.garberen.android.ui.authorizedentrants.NewVisitorActivity;
import com.garberen.android.ui.firsttimeuser.LoginIntroActivity;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.garberen.android.ui.payments.ClickPayActivity;
import com.garberen.canvas.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launcher's My Unit screen, its drawer, its action buttons and the new-guest form they open. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  @Test
  public void signedInLaunchShowsTheSeededCardsAndTilesAndSignedOutOpensTheLoginIntro() {
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    // All texts of the active card list, gathered depth-first. Each seeded title must appear
    // somewhere in it.
    List<String> cards = texts(home.findViewById(R.id.activeCardsLayout));
    for (String title : new String[] {"Survey", "Lease renewal", "Move-in report", "How did we do?", "Rent",
        "Guests", "Authorized entrants", "Reservations", "Maintenance requests", "Packages", "Sam Lee", "UPS"}) {
      assertTrue(title, cards.contains(title));
    }
    // The three seeded tiles go into the tile list, and the single-tile view stays hidden.
    assertEquals(3, ((RecyclerView) home.findViewById(R.id.buildingTilesRecycler)).getAdapter().getItemCount());
    assertEquals(View.GONE, home.findViewById(R.id.singleBuildingTileView).getVisibility());

    // a building with one tile shows it on its own
    JsonArray tiles = api.stub.store.getAsJsonObject("user").getAsJsonObject("building").getAsJsonArray("building_tiles");
    // Removing index 2 before index 1 keeps the indices valid and leaves only the first tile.
    tiles.remove(2);
    tiles.remove(1);
    // Reloads the user, so the next activity sees one tile.
    api.signIn();
    home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    assertEquals(View.VISIBLE, home.findViewById(R.id.singleBuildingTileView).getVisibility());
    assertEquals("Events", ((TextView) home.findViewById(R.id.singleBuildingTileTitle)).getText().toString());

    AppPreferences.setAuthToken(null);
    // Only create runs: with no token, the activity finishes there and starts the login intro.
    HomeActivity signedOut = Robolectric.buildActivity(HomeActivity.class).create().get();
    assertTrue(signedOut.isFinishing());
    assertEquals(LoginIntroActivity.class.getName(), nextStarted().getComponent().getClassName());
  }

  @Test
  public void anUnauthorizedAnswerSignsOut() {
    AppPreferences.setAuthToken("expired");
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    // The 401 from the server arrives asynchronously, so the test waits for the activity to finish
    // itself.
    ApiStubRule.await(home::isFinishing);
    assertNull(Application.getInstance().getSessionToken());
    assertEquals(LoginIntroActivity.class.getName(), nextStarted().getComponent().getClassName());
  }

  @Test
  public void aReviewBeingWrittenSurvivesARefreshAndTheRentCardPays() {
    ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
    LinearLayout active = controller.get().findViewById(R.id.activeCardsLayout);
    View review = card(active, "How did we do?");
    ((RatingBar) review.findViewById(R.id.maintenanceReviewCardRatingBar)).setRating(3);
    ((EditText) review.findViewById(R.id.maintenanceReviewCardAdditionalFeedbackInput)).setText("Quick");

    // Resuming fetches the current user again, and counting those calls tells when the refetch has
    // happened.
    int fetches = userFetches();
    controller.pause().resume();
    // Taken right after resume, so the wait below ends only once the answer has rebuilt the cards
    // as new views.
    View redrawn = card(active, "How did we do?");
    ApiStubRule.await(() -> userFetches() > fetches && card(active, "How did we do?") != redrawn);
    review = card(active, "How did we do?");
    // The rating and feedback typed before the refresh carry over into the rebuilt card.
    assertEquals(3f, ((RatingBar) review.findViewById(R.id.maintenanceReviewCardRatingBar)).getRating(), 0f);
    assertEquals("Quick", ((EditText) review.findViewById(R.id.maintenanceReviewCardAdditionalFeedbackInput)).getText().toString());

    // The Rent card's add button starts the payments screen, with the seeded redirect URL in its
    // extra.
    card(active, "Rent").findViewById(R.id.myUnitCardAddButton).performClick();
    Intent pay = nextStarted();
    assertEquals(ClickPayActivity.class.getName(), pay.getComponent().getClassName());
    assertEquals("https://payments.example.com/redirect", pay.getStringExtra("com.garberen.android.extras.redirect_url"));
  }

  @Test
  public void theDrawerShowsMarketOnlyWithTheFeatureAndTheUnreadCount() throws Exception {
    ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
    Drawer drawer = drawer(controller.get());
    // Item 3 is present while the user has the marketplace feature. Item 5's badge shows the
    // seeded count 5, and the toolbar dot is shown with it.
    assertNotNull(drawer.getDrawerItem(3L));
    assertEquals("5", ((PrimaryDrawerItem) drawer.getDrawerItem(5L)).getBadge().getText().toString());
    assertEquals(View.VISIBLE, controller.get().findViewById(R.id.navDrawerToolbarNotificationDot).getVisibility());

    // Dropping the feature on the server and then resuming must rebuild the drawer without item 3.
    features().remove(new JsonPrimitive("marketplace"));
    int fetches = userFetches();
    controller.pause().resume();
    ApiStubRule.await(() -> userFetches() > fetches && drawer.getDrawerItem(3L) == null);
  }

  @Test
  public void theDrawerHeaderShowsThePlaceholderWithoutAPhotoAndTheUsersPhotoWithOne() {
    ImageView header = headerPhoto();
    // The pixel of the placeholder drawable itself, compared with what the header shows once
    // loading settles.
    int placeholder = color(header.getContext().getDrawable(R.drawable.light_gray_placeholder));
    ApiStubRule.await(() -> color(header.getDrawable()) == placeholder);

    // A data URI of a solid red JPEG becomes the user's photo, so loading it needs no network.
    api.stub.store.getAsJsonObject("user").addProperty("avatar_url",
        "data:image/jpeg;base64," + Base64.encodeToString(jpeg(Color.RED), Base64.NO_WRAP));
    api.signIn();
    ImageView photo = headerPhoto();
    // Thresholds are used rather than an exact red, as JPEG compression can shift the colour
    // slightly.
    ApiStubRule.await(() -> Color.red(color(photo.getDrawable())) > 200 && Color.green(color(photo.getDrawable())) < 60);
  }

  private static ImageView headerPhoto() {
    // Each call builds a fresh HomeActivity, so it reads the photo of the user as last signed in.
    return Robolectric.buildActivity(HomeActivity.class).setup().get()
        .findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_current);
  }

  /** The colour at the top left of a drawn bitmap (the newer layer of a cross-fade), 0 for anything else. */
  private static int color(Drawable drawable) {
    // Layer 1 of a cross-fade is the image fading in, which is the one shown once the transition
    // ends.
    if (drawable instanceof TransitionDrawable) drawable = ((TransitionDrawable) drawable).getDrawable(1);
    return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0) : 0;
  }

  static byte[] jpeg(int color) {
    // An 8 by 8 bitmap filled with one colour, compressed to JPEG at quality 90.
    Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    return out.toByteArray();
  }

  @Test
  public void eachActionButtonShowsOnlyWithItsFeatureAndANewGuestReturnsHomeWithItsMessage() {
    // The server now lacks visitors and has payments_portal, and the loop checks each button
    // against that list.
    features().remove(new JsonPrimitive("visitors"));
    features().add("payments_portal");
    api.signIn();
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    int[] buttons = {R.id.maintenanceRequestFab, R.id.reservationsFab, R.id.paymentPortalFab, R.id.clickpayFab,
        R.id.guestsFab, R.id.authorizedEntrantsFab, R.id.bulletinFab};
    String[] features = {"maintenance", "reservable_spaces", "payments_portal", "payments", "visitors",
        "authorized_entrants", "community"};
    for (int i = 0; i < buttons.length; i++) {
      // Reads the same edited array, so the other features keep whatever the seed gave them.
      boolean on = features().contains(new JsonPrimitive(features[i]));
      // the closed menu keeps a shown button invisible; one without its feature is gone
      assertEquals(features[i], on, home.findViewById(buttons[i]).getVisibility() != View.GONE);
    }

    features().add("visitors");
    api.signIn();
    ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
    // The guests button starts the new-visitor form, whose intent is then used to build the form
    // activity.
    controller.get().findViewById(R.id.guestsFab).performClick();
    NewVisitorActivity form = Robolectric.buildActivity(NewVisitorActivity.class, nextStarted()).setup().get();
    int calls = api.stub.calls.size();
    // Submitting with an empty name sets a Required error on the field and sends nothing. The
    // count checked after the second submit allows exactly one call.
    form.findViewById(R.id.submit).performClick();
    assertEquals("Required", ((EditText) form.findViewById(R.id.name_edittext)).getError().toString());
    ((EditText) form.findViewById(R.id.name_edittext)).setText("Robin Park");
    form.findViewById(R.id.submit).performClick();
    ApiStubRule.await(form::isFinishing);
    assertEquals(calls + 1, api.stub.calls.size());

    // Hands the intent the finished form started back to the running home screen, which then shows
    // the confirmation snackbar.
    controller.newIntent(nextStarted());
    // The condition already holds, so this only idles the main looper once.
    ApiStubRule.await(() -> true);
    TextView snackbar = controller.get().findViewById(android.support.design.R.id.snackbar_text);
    assertEquals("Guest added.", snackbar.getText().toString());
    // The server stored the new visitor as the third entry of its visitors list.
    assertEquals("Robin Park", api.stub.array("visitors").get(2).getAsJsonObject().get("name").getAsString());
  }

  private JsonArray features() {
    return api.stub.store.getAsJsonObject("user").getAsJsonArray("features");
  }

  /**
   * Counts users/current.json calls over a toArray copy of the recorded calls.
   */
  private int userFetches() {
    int n = 0;
    for (Object call : api.stub.calls.toArray()) {
      if (((com.garberen.stub.ApiStub.Call) call).path.equals("users/current.json")) n++;
    }
    return n;
  }

  static Intent nextStarted() {
    // Robolectric removes the intent it returns, so each call gives the next started activity.
    return shadowOf(Application.getInstance()).getNextStartedActivity();
  }

  static Drawer drawer(Object activity) throws ReflectiveOperationException {
    // NavDrawerActivity keeps the drawer in a private field named drawerResult, and renaming that
    // field breaks these tests.
    java.lang.reflect.Field field = com.garberen.android.ui.home.NavDrawerActivity.class.getDeclaredField("drawerResult");
    field.setAccessible(true);
    return (Drawer) field.get(activity);
  }

  /** The card among the layout's children whose texts include the title. */
  static View card(LinearLayout cards, String title) {
    for (int i = 0; i < cards.getChildCount(); i++) {
      if (texts(cards.getChildAt(i)).contains(title)) return cards.getChildAt(i);
    }
    // A missing title fails the test with the title in the message.
    throw new AssertionError("no card " + title);
  }

  static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    // Every TextView counts, empty ones included, and children are walked depth-first in order.
    if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
    }
    return texts;
  }
}
