/*
 * Tests the move-in report flow against the ApiStubRule stub: room screens that complete or save
 * rooms, a photo upload that outlives its screen, and final signing on the summary screen. Most
 * tests first call loadReport so the application holds the report the stub serves, because the
 * screens read and update that shared report. Recycler rows are reached through row, which scrolls
 * and idles the main looper so the view holder exists before its views are touched. lastCall,
 * assertPng and sign are public and static so LeaseRenewalTest can reuse them for its own
 * signature step.
 */
package com.garberen.android.moveinreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import com.garberen.android.ApiStubRule;
import com.garberen.android.AppResources;
import com.garberen.android.Application;
import com.garberen.android.model.MoveInReport;
import com.garberen.android.home.MessagesAndBulletinTest;
import com.garberen.android.ui.moveinreport.MoveInReportRoomActivity;
import com.garberen.android.ui.moveinreport.summary.MoveInReportSummaryActivity;
import com.garberen.canvas.R;
import com.garberen.stub.ApiStub;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MoveInReportTest {
  @Rule public ApiStubRule api = new ApiStubRule();
  private final Context context = Application.getAppContext();

  /** As My Unit does: the user's report, fetched, becomes the shared one. */
  private void loadReport() throws IOException {
    // Follows the current user's report id, fetches the report and stores it before returning, so
    // any activity built afterwards sees it.
    String id = Application.getInstance().getCurrentUser().getMoveInReport().getId();
    Application.getInstance().setMoveInReport(MoveInReportApi.Companion.create().fetchMoveInReport(id).execute().body().getMoveInReport());
  }

  private static View row(Activity activity, int id, int position) {
    RecyclerView recycler = activity.findViewById(id);
    // Scrolling and then idling the main looper lets the layout pass bind the row;
    // findViewHolderForAdapterPosition returns null for an unbound position, which would throw on
    // itemView.
    recycler.scrollToPosition(position);
    shadowOf(Looper.getMainLooper()).idle();
    return recycler.findViewHolderForAdapterPosition(position).itemView;
  }

  private MoveInReportRoomActivity room(String roomId, boolean firstRun) {
    return Robolectric.buildActivity(MoveInReportRoomActivity.class,
        MoveInReportRoomActivity.Companion.createRoomIntent(context, roomId, firstRun)).setup().get();
  }

  public static ApiStub.Call lastCall(ApiStubRule api, String path) {
    ApiStub.Call found = null;
    // The loop never stops early and overwrites on each match, so the latest call to the path
    // wins; found stays null when no call matches.
    for (ApiStub.Call call : api.stub.calls) if (call.path.equals(path)) found = call;
    return found;
  }

  public static void assertPng(byte[] body) {
    // Checks the letters P, N and G at offsets 1 to 3 of the PNG signature; the length test keeps
    // those reads in bounds for short bodies.
    assertTrue(body.length > 8 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G');
  }

  public static void sign(View pad) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a layout pass
    // Every event shares the down time t, as one gesture requires, with event times 20 ms apart:
    // t, t+20, t+40 and t+60.
    long t = SystemClock.uptimeMillis();
    float[][] points = {{10, 10}, {60, 40}, {120, 30}, {160, 60}};
    for (int i = 0; i < points.length; i++) {
      // The first point is a down, the last an up and the two between are moves, giving one
      // continuous stroke.
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, points[i][0], points[i][1], 0));
    }
  }

  @Test
  public void aCompletedRoomSendsItsItemsAndTheLastLeadsToTheSummary() throws IOException {
    loadReport();
    MoveInReportRoomActivity first = Robolectric.buildActivity(MoveInReportRoomActivity.class,
        MoveInReportRoomActivity.Companion.createStartIntent(context)).setup().get();
    // The row at adapter position 2 is later checked as item12 in the request and as the room's
    // item at index 1 in the shared report.
    View floor = row(first, AppResources.Id.roomItemsRecycler, 2);
    ((CompoundButton) floor.findViewById(R.id.moveInReportItemSwitch)).setChecked(true);
    ((EditText) floor.findViewById(R.id.moveInReportItemIssueText)).setText("Scratch by the door");
    // Position 4 holds the next-room button that follows the room's items.
    row(first, AppResources.Id.roomItemsRecycler, 4).findViewById(R.id.nextRoomButton).performClick();
    ApiStubRule.await(first::isFinishing);

    JsonObject sent = null;
    // The complete request lists the room's items; the loop keeps item12 and leaves sent null if
    // it is missing, which makes the next assertion throw.
    for (JsonElement item : lastCall(api, "move_in_report_rooms/room1/complete").body.getAsJsonArray("move_in_report_items")) {
      if (item.getAsJsonObject().get("id").getAsString().equals("item12")) sent = item.getAsJsonObject();
    }
    assertEquals("Scratch by the door", sent.get("issue_text").getAsString());
    assertTrue(sent.get("has_issue").getAsBoolean());
    // The shared report must be updated too: the first room marked complete and the issue text
    // kept as that item's notes.
    MoveInReport.Room done = Application.getInstance().getMoveInReport().getRooms().get(0);
    assertTrue(done.getComplete());
    assertEquals("Scratch by the door", done.getItems().get(1).getNotes());
    // The next room is started with room2 in the room_id extra.
    assertEquals("room2", shadowOf(first).getNextStartedActivity().getStringExtra("com.garberen.android.extras.room_id"));

    // room3 is opened directly with firstRun true; its button sits at position 2, and finishing it
    // is expected to lead to the summary screen.
    MoveInReportRoomActivity last = room("room3", true);
    row(last, AppResources.Id.roomItemsRecycler, 2).findViewById(R.id.nextRoomButton).performClick();
    ApiStubRule.await(last::isFinishing);
    assertEquals(MoveInReportSummaryActivity.class.getName(),
        shadowOf(last).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aReopenedSkippedRoomIsLeftWhenEmptyAndCompletedWithANote() throws IOException {
    // Skips room3 through the API and stores the returned report, so the screens below open it as
    // a skipped room.
    Application.getInstance().setMoveInReport(MoveInReportApi.Companion.create().skipRoom("room3").execute().body().getMoveInReport());
    // The call count taken now shows whether saving the untouched room sent anything.
    int calls = api.stub.calls.size();
    MoveInReportRoomActivity empty = room("room3", false);
    row(empty, AppResources.Id.roomItemsRecycler, 2).findViewById(R.id.saveRoomButton).performClick();
    // Saving with nothing entered finishes at once, with no wait and no new request.
    assertTrue(empty.isFinishing());
    assertEquals(calls, api.stub.calls.size());

    MoveInReportRoomActivity noted = room("room3", false);
    View item = row(noted, AppResources.Id.roomItemsRecycler, 1);
    ((EditText) item.findViewById(R.id.moveInReportItemIssueText)).setText("Loose railing");
    row(noted, AppResources.Id.roomItemsRecycler, 2).findViewById(R.id.saveRoomButton).performClick();
    ApiStubRule.await(noted::isFinishing);
    assertTrue(lastCall(api, "move_in_report_rooms/room3/complete") != null);
  }

  @Test
  public void aPhotoTakenInARoomIsUploadedEvenWhenTheRoomClosesBeforeTheUploadStarts() throws Exception {
    loadReport();
    ActivityController<MoveInReportRoomActivity> controller = Robolectric.buildActivity(MoveInReportRoomActivity.class,
        MoveInReportRoomActivity.Companion.createRoomIntent(context, "room1", false)).setup();
    ((CompoundButton) row(controller.get(), AppResources.Id.roomItemsRecycler, 1).findViewById(R.id.moveInReportItemSwitch)).setChecked(true);
    RecyclerView photos = row(controller.get(), AppResources.Id.roomItemsRecycler, 1).findViewById(R.id.moveInReportItemImageGridView);
    CountDownLatch earlierUpload = new CountDownLatch(1); // holds AsyncTask's serial queue
    // Occupies AsyncTask's serial executor with a task blocked on the latch, so an upload queued
    // behind it cannot start until the activity has been destroyed.
    AsyncTask.SERIAL_EXECUTOR.execute(() -> {
      try { earlierUpload.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
    });
    // Tapping the last cell of the photo grid goes through MessagesAndBulletinTest.takePhoto to
    // produce a photo for this item.
    MessagesAndBulletinTest.takePhoto(controller.get(),
        photos.findViewHolderForAdapterPosition(photos.getAdapter().getItemCount() - 1).itemView);
    // The activity is torn down fully before the latch is released, which is the case under test:
    // the upload must still run with no room screen left.
    controller.pause().stop().destroy();
    earlierUpload.countDown();

    // Only the prefix of the attachment path is fixed; the rest of the path is not checked.
    Predicate<ApiStub.Call> isUpload = call -> call.path.startsWith("move_in_report_items/item11/add_attachment/");
    ApiStubRule.await(() -> api.stub.calls.stream().anyMatch(isUpload));
    ApiStub.Call upload = api.stub.calls.stream().filter(isUpload).findFirst().get();
    assertTrue(upload.rawBody[0] == (byte) 0xFF && upload.rawBody[1] == (byte) 0xD8); // a JPEG
  }

  @Test
  public void finalizingSendsTheSignatureAndCompletesTheReport() throws IOException {
    loadReport();
    MoveInReportSummaryActivity summary = Robolectric.buildActivity(MoveInReportSummaryActivity.class,
        MoveInReportSummaryActivity.Companion.createIntent(context)).setup().get();
    // finishReport comes first, then the agreement checkbox, then the signature, then submit,
    // mirroring the order a user follows.
    summary.findViewById(R.id.finishReport).performClick();
    ((CheckBox) summary.findViewById(R.id.checkboxAgree)).setChecked(true);
    sign(summary.findViewById(R.id.signaturePad));
    summary.findViewById(R.id.submitSignature).performClick();
    ApiStubRule.await(summary::isFinishing);

    // The finalize call for mir1 must carry the signature as a PNG body.
    assertPng(lastCall(api, "move_in_reports/mir1/finalize").rawBody);
    // Refetching from the stub shows the report is complete on the server side, not only in the
    // app's copy.
    assertTrue(MoveInReportApi.Companion.create().fetchMoveInReport("mir1").execute().body().getMoveInReport().isComplete());
  }
}
