/*
 * Drives the Messages and Bulletin drawer screens under Robolectric against the data held by
 * ApiStubRule's stub. Each test checks two things: what the views show, and what the stub stored
 * or recorded in its calls. Loads run asynchronously, so each check is preceded by
 * ApiStubRule.await polling for the expected state. RecyclerViews are measured and laid out by
 * hand so that row can find view holders for given positions. takePhoto is a public static helper:
 * it grants permissions, registers a camera app, clicks the shutter, writes a JPEG to the
 * capture's EXTRA_OUTPUT uri and delivers RESULT_OK.
 */
package com.garberen.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.garberen.android.ApiStubRule;
import com.garberen.android.Application;
import com.garberen.android.ui.home.bulletin.BulletinActivity;
import com.garberen.android.ui.home.bulletin.CreateCommunityPostActivity;
import com.garberen.android.ui.home.messages.MessagesActivity;
import com.garberen.canvas.R;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import java.io.OutputStream;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The Messages and Bulletin drawer screens. */
@RunWith(RobolectricTestRunner.class)
public class MessagesAndBulletinTest {
  /**
   * JUnit builds a new test instance per test method, so each test gets its own rule; its stub
   * holds the data requests read and change, and records each call in stub.calls.
   */
  @Rule public ApiStubRule api = new ApiStubRule();

  @Test
  public void archivingAThreadRemovesItsRowAndLowersTheUnreadCountAndAFailedArchiveOffersRetry() throws Exception {
    MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class,
        MessagesActivity.newIntent(Application.getInstance(), null)).setup().get();
    RecyclerView list = messages.findViewById(R.id.messageThreadRecycler);
    // The thread list loads asynchronously, so the count of nine is polled for rather than read at
    // once.
    ApiStubRule.await(() -> list.getAdapter().getItemCount() == 9);
    // Robolectric does no layout on its own; without measure and layout here,
    // findViewHolderForAdapterPosition finds nothing and row throws.
    list.measure(0, 0);
    list.layout(0, 0, 1080, 4000);

    // th2, unread, is the second row
    assertEquals("Hallway light", ((TextView) row(list, 1).findViewById(R.id.messageThreadRowSubjectText)).getText().toString());
    // Clicking the leave-behind view of row 1 archives th2; the adapter count is expected to drop
    // from 9 to 8 once that is handled.
    row(list, 1).findViewById(R.id.messageThreadLeaveBehindViews).performClick();
    ApiStubRule.await(() -> list.getAdapter().getItemCount() == 8);
    // Archiving an unread thread lowers the user's unread count to 4, and drawer item 5 shows the
    // same number as its badge.
    assertEquals(4, Application.getInstance().getCurrentUser().getMessageUnreadCount());
    assertEquals("4", ((PrimaryDrawerItem) HomeActivityTest.drawer(messages).getDrawerItem(5L)).getBadge().getText().toString());
    assertTrue(api.stub.find("message_threads", "th2").get("archived").getAsBoolean());
    // Laid out again after the removal, so position 1 is rebound to the thread that moved up into
    // it.
    list.layout(0, 0, 1080, 4000);
    row(list, 1).findViewById(R.id.messageThreadRowCard).performClick(); // th3, unread, bound as the third row
    // Runs the work queued on the main looper by the click, so the row's read state is updated
    // before the unread dot is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, row(list, 1).findViewById(R.id.messageThreadRowUnreadDotImage).getVisibility());

    // Removing th3 from the stub makes the next archive fail; the test then expects the row kept,
    // so the count stays 8, and a Retry snackbar.
    api.stub.remove("message_threads", "th3"); // the stand-in no longer knows it: the archive fails
    list.layout(0, 0, 1080, 4000);
    row(list, 1).findViewById(R.id.messageThreadLeaveBehindViews).performClick();
    ApiStubRule.await(() -> messages.findViewById(android.support.design.R.id.snackbar_action) != null);
    assertEquals(8, list.getAdapter().getItemCount());
    TextView retry = messages.findViewById(android.support.design.R.id.snackbar_action);
    assertEquals("Retry", retry.getText().toString());
    // The call count is taken before Retry, so the first call Retry causes sits at index calls and
    // must be the archive request again.
    int calls = api.stub.calls.size();
    retry.performClick();
    ApiStubRule.await(() -> api.stub.calls.size() > calls);
    assertEquals("message_threads/archive.json", api.stub.calls.get(calls).path);
  }

  @Test
  public void theBulletinsTabsLoadTheirOwnListsAndANewPostWithAPhotoReturnsToTheBulletinWithItsMessage() throws Exception {
    ActivityController<BulletinActivity> controller = Robolectric.buildActivity(BulletinActivity.class,
        BulletinActivity.createIntent(Application.getInstance(), null)).setup();
    BulletinActivity bulletin = controller.get();
    RecyclerView posts = bulletin.findViewById(R.id.bulletinRecycler);
    // Tab 0 loads three posts and tab 1 loads one; each switch reloads the list and swaps the
    // empty-state text to that tab's own string.
    ApiStubRule.await(() -> posts.getAdapter().getItemCount() == 3);
    TabLayout tabs = bulletin.findViewById(R.id.navDrawerTabLayout);
    tabs.getTabAt(1).select();
    ApiStubRule.await(() -> posts.getAdapter().getItemCount() == 1);
    assertEquals(bulletin.getString(R.string.no_my_community_posts_message),
        ((TextView) bulletin.findViewById(R.id.bulletinNoPostsText)).getText().toString());
    tabs.getTabAt(0).select();
    ApiStubRule.await(() -> posts.getAdapter().getItemCount() == 3);
    assertEquals(bulletin.getString(R.string.no_community_posts_message),
        ((TextView) bulletin.findViewById(R.id.bulletinNoPostsText)).getText().toString());

    // The FAB starts the post form; the form is then built from the intent that
    // HomeActivityTest.nextStarted returns.
    bulletin.findViewById(R.id.bulletinFab).performClick();
    CreateCommunityPostActivity form = Robolectric.buildActivity(CreateCommunityPostActivity.class,
        HomeActivityTest.nextStarted()).setup().get();
    ((EditText) form.findViewById(R.id.post_subject_edittext)).setText("Bike swap");
    // With a subject but no description, posting sets the Required error on the description field.
    form.findViewById(R.id.action_post).performClick();
    assertEquals("Required", ((EditText) form.findViewById(R.id.post_description_edittext)).getError().toString());
    ((EditText) form.findViewById(R.id.post_description_edittext)).setText("Saturday in the lobby.");
    takePhoto(form, form.findViewById(R.id.clickable_part));
    form.findViewById(R.id.action_post).performClick();
    // A successful post finishes the form; the first entry of community_posts then holds the photo
    // as a base64 JPEG data URI.
    ApiStubRule.await(form::isFinishing);
    String photo = api.stub.array("community_posts").get(0).getAsJsonObject().get("photo_url").getAsString();
    assertTrue(photo, photo.startsWith("data:image/jpeg;base64,/9j/"));

    // Hands the form's next started intent to the bulletin as a new intent and pauses and resumes
    // it; the list then reloads to four posts and the snackbar confirms the post.
    controller.newIntent(HomeActivityTest.nextStarted()).pause().resume();
    ApiStubRule.await(() -> posts.getAdapter().getItemCount() == 4);
    assertEquals("Your post is on the bulletin.",
        ((TextView) bulletin.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
  }

  /** Grants the camera, takes a photo through the shutter view with a camera app that writes a JPEG. */
  public static void takePhoto(Activity form, View shutter) throws Exception {
    // Permissions are granted before the shutter click so the form can go on to start the capture
    // intent.
    shadowOf(Application.getInstance()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    // Robolectric's package manager resolves no activities by default, so this ResolveInfo
    // registers a camera app for ACTION_IMAGE_CAPTURE.
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "com.example.camera";
    camera.activityInfo.name = "com.example.camera.Camera";
    shadowOf(form.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // it keeps an earlier test's files folder
    shutter.performClick();
    // The shutter must have started the capture for result; the test itself writes a red JPEG to
    // the intent's EXTRA_OUTPUT uri, where a camera app would write its image.
    ShadowActivity.IntentForResult shot = shadowOf(form).getNextStartedActivityForResult();
    try (OutputStream out = form.getContentResolver().openOutputStream((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
      out.write(HomeActivityTest.jpeg(Color.RED));
    }
    // RESULT_OK comes back with no data intent, because the image is already at the EXTRA_OUTPUT
    // uri.
    shadowOf(form).receiveResult(shot.intent, Activity.RESULT_OK, null);
  }

  /**
   * Throws an AssertionError naming the position, so a missing layout pass fails with a clear
   * message instead of a NullPointerException at the caller.
   */
  private static View row(RecyclerView list, int position) {
    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
    if (holder == null) throw new AssertionError("row " + position + " not laid out");
    return holder.itemView;
  }
}
