/*
 * Opens the payments screen with the signed-in user's payments URL. Checks that its web view loads
 * that URL with the session token as an auth_token query parameter, and that JavaScript is on.
 */
package com.garberen.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.garberen.android.ApiStubRule;
import com.garberen.android.Application;
import com.garberen.android.ui.payments.ClickPayActivity;
import com.garberen.canvas.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The payments page opens signed in, through the session token. */
@RunWith(RobolectricTestRunner.class)
public class ClickPayActivityTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  @Test
  public void loadsThePaymentsPageWithTheSessionToken() {
    String url = Application.getInstance().getCurrentUser().getPaymentsUrl();
    ClickPayActivity activity = Robolectric.buildActivity(ClickPayActivity.class,
        ClickPayActivity.Companion.createIntent(Application.getInstance(), url)).setup().get();
    WebView web = activity.findViewById(R.id.paymentsWebview);
    // The token is joined with a plain "?", so this holds only while the seeded URL has no query
    // of its own.
    assertEquals(url + "?auth_token=" + api.stub.token(), shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
  }
}
