/*
 * Tests MessageThreadActivity for threads opened in three ways: by id, from a thread out of the
 * list, or from a local thread built around a community post or a maintenance request before the
 * stub has a thread for it. The helpers open the activity from an intent, force a full layout so
 * every row has a view holder, type and send replies, find a stub thread by messagable type and
 * id, and count recorded calls to a path. Assertions read the header card at row 0 and messages
 * from row 1 on. They then check what the stub stored afterwards.
 */
package com.garberen.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.garberen.android.ApiStubRule;
import com.garberen.android.Application;
import com.garberen.android.model.MessageThread;
import com.garberen.android.model.messagable.CommunityPost;
import com.garberen.android.model.messagable.MaintenanceRequestMessagable;
import com.garberen.android.ui.messages.MessageThreadActivity;
import com.garberen.canvas.R;
import com.garberen.stub.ApiStub;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A thread opened by id or by thread, its header card and grouped messages, replies, mark read. */
@RunWith(RobolectricTestRunner.class)
public class MessageThreadTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  private static MessageThreadActivity open(android.content.Intent intent) {
    return Robolectric.buildActivity(MessageThreadActivity.class, intent).setup().get();
  }

  /** Lays the whole list out, so every row has its view. */
  private static RecyclerView rows(MessageThreadActivity activity) {
    // Measured exactly at 1080 by 20000 and laid out at that size, so even the longest thread here
    // gets a holder for every position; callers call it again after the adapter grows.
    RecyclerView recycler = activity.findViewById(R.id.messagesRecycler);
    recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 1080, 20000);
    return recycler;
  }

  /**
   * findViewHolderForAdapterPosition gives null for a position with no laid-out holder, so this
   * throws a NullPointerException unless rows ran after the last adapter change.
   */
  private static View row(RecyclerView recycler, int position) {
    return recycler.findViewHolderForAdapterPosition(position).itemView;
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private static void reply(MessageThreadActivity activity, String text) {
    ((EditText) activity.findViewById(R.id.replyEditText)).setText(text);
    activity.findViewById(R.id.sendButton).performClick();
  }

  /**
   * Matches messagable_type first, with a JSON null read as Java null so an untyped thread never
   * matches, and then the nested messagable's id; gives null when no thread matches.
   */
  private JsonObject thread(String type, String messagableId) {
    for (JsonElement t : api.stub.array("message_threads")) {
      JsonObject o = t.getAsJsonObject();
      if (type.equals(o.get("messagable_type").isJsonNull() ? null : o.get("messagable_type").getAsString())
          && messagableId.equals(o.getAsJsonObject("messagable").get("id").getAsString())) return o;
    }
    return null;
  }

  private int calls(String path) {
    int n = 0;
    // Copies stub.calls before iterating, so the count runs over a fixed snapshot of the recorded
    // calls.
    for (ApiStub.Call call : new ArrayList<>(api.stub.calls)) if (call.path.equals(path)) n++;
    return n;
  }

  @Test
  public void aThreadOpenedByIdShowsItsCardAndMessagesInOrderWithTimesOnlyAtTheEndOfAGroupAndIsMarkedRead() {
    // The user starts with five unread; opening unread th2 should mark it read exactly once and
    // bring the count to four.
    assertEquals(5, Application.getInstance().getCurrentUser().getMessageUnreadCount());
    MessageThreadActivity activity = open(MessageThreadActivity.IntentFactory.createIntentForId(Application.getAppContext(), "th2"));
    RecyclerView recycler = rows(activity);
    // Six items are the header card plus five messages; rows runs again afterwards because the
    // adapter grew after the first layout.
    ApiStubRule.await(() -> recycler.getAdapter().getItemCount() == 6 && calls("message_threads/mark_read.json") == 1);
    rows(activity);

    assertEquals("Hallway light", ((Toolbar) activity.findViewById(R.id.basicToolbar)).getTitle().toString());
    assertEquals("Hallway light is out", text(row(recycler, 0), R.id.messagableMaintenanceRequestSummaryText));
    assertEquals("Maintenance request: Closed", text(row(recycler, 0), R.id.messagableMaintenanceRequestInfoText));
    String[] texts = {"We will replace the bulb tomorrow.", "A technician will come between 5 and 6 pm.", "Great, thanks.",
        "I will be home.", "Done, the light works again."};
    // fromMe picks which bubble view holds each text; a time shows only on the last message of a
    // run from one side: them, them | me, me | them gives visible times at indices 1, 3 and 4.
    boolean[] fromMe = {false, false, true, true, false};
    boolean[] timeShown = {false, true, false, true, true};
    for (int i = 0; i < texts.length; i++) {
      View row = row(recycler, i + 1);
      assertEquals(texts[i], text(row, fromMe[i] ? R.id.messageFromMeText : R.id.messageFromThemText));
      View time = row.findViewById(fromMe[i] ? R.id.messageFromMeSentAtText : R.id.messageFromThemSentAtText);
      assertEquals("time of message " + i, timeShown[i], time.getVisibility() == View.VISIBLE);
    }
    assertTrue(api.stub.find("message_threads", "th2").get("is_read").getAsBoolean());
    ApiStubRule.await(() -> Application.getInstance().getCurrentUser().getMessageUnreadCount() == 4);
  }

  @Test
  public void aThreadFromTheListIsFetchedAgainAndAReplyAppendsOneMessageWhileAnEmptyOneSendsNothing() {
    List<MessageThread> list = new ArrayList<>();
    MessageThreadsRequest.Companion.fetchThreads(true, threads -> {
      list.addAll(threads);
      return null;
    }, (status, message, request, json) -> {
      throw new AssertionError(message);
    });
    // The request fills the list asynchronously, so the test waits for it before looking for th9
    // and th10.
    ApiStubRule.await(() -> !list.isEmpty());
    MessageThread parking = null;
    for (MessageThread t : list) {
      assertFalse("archived threads are left out", t.getId().equals("th9"));
      if (t.getId().equals("th10")) parking = t;
    }
    assertTrue(parking.getMessages().isEmpty()); // the list is shallow
    MessageThreadActivity activity = open(MessageThreadActivity.IntentFactory.createIntent(Application.getAppContext(), parking));
    RecyclerView recycler = rows(activity);
    // Opening a thread from the list fetches it again, which fills the adapter to two items.
    ApiStubRule.await(() -> recycler.getAdapter().getItemCount() == 2);

    // An empty reply makes no reply.json call.
    reply(activity, "");
    assertEquals(0, calls("message_threads/reply.json"));

    // A reply adds exactly one row at position 2, empties the input box, and appends a third
    // message to th10 in the stub.
    reply(activity, "Thanks, I'll come by.");
    ApiStubRule.await(() -> recycler.getAdapter().getItemCount() == 3);
    assertEquals("Thanks, I'll come by.", text(row(rows(activity), 2), R.id.messageFromMeText));
    assertEquals("", ((EditText) activity.findViewById(R.id.replyEditText)).getText().toString());
    JsonArray stored = api.stub.find("message_threads", "th10").getAsJsonArray("messages");
    assertEquals(3, stored.size());
    assertEquals("Thanks, I'll come by.", stored.get(2).getAsJsonObject().get("text").getAsString());
  }

  @Test
  public void aReplyToAPostWithNoThreadYetBindsTheThreadTheStandInReturnsAndRepliesGoIntoIt() throws Exception {
    // cp3 has no thread in the stub yet, so the activity must start one.
    assertNull(thread("CommunityPost", "cp3"));
    CommunityPost post = new CommunityPost(new JSONObject("{\"id\":\"cp3\",\"title\":\"Book club Thursday\","
        + "\"description\":\"We meet in the lounge at 7 pm.\",\"author_name\":\"Chris Doyle\"}"));
    MessageThread local = new MessageThread(post);
    local.setReplyEnabled(true);
    MessageThreadActivity activity = open(MessageThreadActivity.IntentFactory.createIntent(Application.getAppContext(), local));
    RecyclerView recycler = rows(activity);
    // The local thread has no messages, so the list holds only the post card, and the reply box
    // shows the start-a-conversation hint.
    assertEquals(1, recycler.getAdapter().getItemCount());
    assertEquals("Book club Thursday", text(row(recycler, 0), R.id.messagableCommunityPostSubject));
    assertEquals(activity.getString(R.string.hint_start_conversation_directly),
        ((EditText) activity.findViewById(R.id.replyEditText)).getHint().toString());

    // The first reply creates the thread without a reply.json call; the second goes into that
    // thread through reply.json, so after two replies the count of reply.json calls is 1 and the
    // thread holds 2 messages.
    reply(activity, "Can I bring a friend?");
    ApiStubRule.await(() -> recycler.getAdapter().getItemCount() == 2);
    assertEquals("Book club Thursday", ((Toolbar) activity.findViewById(R.id.basicToolbar)).getTitle().toString());
    JsonObject created = thread("CommunityPost", "cp3");
    assertEquals(1, created.getAsJsonArray("messages").size());

    reply(activity, "See you Thursday.");
    ApiStubRule.await(() -> recycler.getAdapter().getItemCount() == 3);
    assertEquals(1, calls("message_threads/reply.json"));
    assertEquals(2, created.getAsJsonArray("messages").size());
  }

  @Test
  public void aReplyAboutAMaintenanceRequestStartsItsThread() throws Exception {
    // A local thread around the current user's first maintenance request, which the stub stores as
    // m1.
    MessageThread local = new MessageThread(MaintenanceRequestMessagable.Companion.toMessagable(
        Application.getInstance().getCurrentUser().getMaintenanceRequests().get(0)));
    local.setReplyEnabled(true);
    MessageThreadActivity activity = open(MessageThreadActivity.IntentFactory.createIntent(Application.getAppContext(), local));
    RecyclerView recycler = rows(activity);
    assertEquals("Kitchen faucet drips", text(row(recycler, 0), R.id.messagableMaintenanceRequestSummaryText));

    reply(activity, "It got worse overnight.");
    ApiStubRule.await(() -> recycler.getAdapter().getItemCount() == 2);
    // The first reply creates a thread for m1, and the stub's maintenance request then holds that
    // thread's id as its message_thread_id.
    JsonObject created = thread("MaintenanceRequest", "m1");
    assertEquals(created.get("id"), api.stub.find("maintenance_requests", "m1").get("message_thread_id"));
    assertEquals("It got worse overnight.", text(row(rows(activity), 1), R.id.messageFromMeText));
  }

  @Test
  public void aThreadsCardOpensWhatTheThreadIsAbout() {
    // Each case gives the thread id and the expected activity class, then pairs of extra name and
    // expected value; a null class marks a document thread, whose link view opens a URL instead.
    String[][] cases = {
        {"th3", "com.garberen.android.ui.events.EventDetailsActivity", "md.extras.event_id", "e1", "md.extras.event_calendar_id", "b1"},
        {"th4", "com.garberen.android.ui.home.deals.DealActivity", "md.extras.deal_id", "d1"},
        {"th5", "com.garberen.android.ui.events.EventsListActivity", "md.extras.event_calendar_id", "b1"},
        {"th6", "com.garberen.android.ui.survey.SurveyActivity", "md.extras.survey_id", "s1"},
        {"th7", null}};
    for (String[] c : cases) {
      MessageThreadActivity activity = open(MessageThreadActivity.IntentFactory.createIntentForId(Application.getAppContext(), c[0]));
      RecyclerView recycler = rows(activity);
      ApiStubRule.await(() -> recycler.getAdapter().getItemCount() == 2);
      // Document cards open through their link view, every other card through a click on the whole
      // card.
      View card = row(rows(activity), 0);
      (c[1] == null ? card.findViewById(R.id.messagableDocumentLinkView) : card).performClick();
      Intent next = shadowOf(activity).getNextStartedActivity();
      if (c[1] == null) {
        assertEquals("https://garberen.example.com/docs/lease-addendum-2027.pdf", next.getDataString());
        continue;
      }
      assertEquals(c[0], c[1], next.getComponent().getClassName());
      // The pairs start at index 2: c[i] is the extra's name and c[i + 1] its expected value, and
      // c[0] labels any failure.
      for (int i = 2; i < c.length; i += 2) assertEquals(c[0], c[i + 1], next.getStringExtra(c[i]));
    }
  }
}
