/*
 * Drives NewMessageActivity under Robolectric against the API stub that ApiStubRule provides,
 * first submitting with an empty message and then with text. The size of the stub's
 * message_threads array is read before any submit. An unchanged size after the empty attempt shows
 * nothing was sent, and after the second submit the last element is taken as the thread just
 * created. The subject given to createIntent is expected both to prefill the subject field and to
 * become the new thread's subject.
 */
package com.garberen.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import com.garberen.android.ApiStubRule;
import com.garberen.android.Application;
import com.garberen.android.ui.messages.NewMessageActivity;
import com.garberen.canvas.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A new message to management, with the subject a caller gives. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageActivityTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  @Test
  public void aNewMessageReachesTheStandInAndClosesWhileAnEmptyOneIsNotSent() {
    NewMessageActivity activity = Robolectric.buildActivity(NewMessageActivity.class,
        NewMessageActivity.createIntent(Application.getAppContext(), "Lease question")).setup().get();
    EditText subject = activity.findViewById(R.id.subject_edittext);
    EditText message = activity.findViewById(R.id.message_edittext);
    assertEquals("Lease question", subject.getText().toString());
    Toolbar toolbar = activity.findViewById(R.id.basicToolbar);
    // Baseline taken before either submit, so the comparison after the empty attempt counts only
    // threads that attempt might have added.
    int threads = api.stub.array("message_threads").size();

    toolbar.getMenu().performIdentifierAction(R.id.action_submit, 0);
    ApiStubRule.await(() -> true);
    // An empty message is refused on the field itself: an error is set, the activity stays open
    // and the thread count is unchanged.
    assertNotNull(message.getError());
    assertFalse(activity.isFinishing());
    assertEquals(threads, api.stub.array("message_threads").size());

    message.setText("Can I renew for 18 months?");
    toolbar.getMenu().performIdentifierAction(R.id.action_submit, 0);
    // Waiting until the activity finishes lets the send complete before the toast and the stub's
    // array are read.
    ApiStubRule.await(activity::isFinishing);
    assertEquals(activity.getString(R.string.new_message_sent), ShadowToast.getTextOfLatestToast());
    JsonArray all = api.stub.array("message_threads");
    // New threads are expected at the end of the array, so the last element is the one this submit
    // created.
    JsonObject created = all.get(all.size() - 1).getAsJsonObject();
    assertEquals("Lease question", created.get("subject").getAsString());
    // The typed text is expected as the first message in the new thread's messages array.
    assertEquals("Can I renew for 18 months?",
        created.getAsJsonArray("messages").get(0).getAsJsonObject().get("text").getAsString());
  }
}
