/*
 * Checks that the login intro screen loads its web page with the session token and API headers
 * taken from AppPreferences, and that its skip button closes it. No ApiStubRule runs here, so the
 * token is written straight into the preferences beforehand.
 */
package com.garberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.garberen.android.ui.firsttimeuser.LoginIntroActivity;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LoginIntroActivityTest {

  @Test
  public void loadsTheIntroPageWithTheSessionHeadersAndSkipFinishes() {
    AppPreferences.setAuthToken("token-1");
    LoginIntroActivity activity = Robolectric.buildActivity(LoginIntroActivity.class,
        LoginIntroActivity.createIntent(Application.getAppContext())).setup().get();

    ShadowWebView webView = shadowOf((WebView) activity.findViewById(AppResources.Id.loginIntroWebView));
    assertEquals("https://manage.garberen.com/api/login_intro/redirect", webView.getLastLoadedUrl());
    Map<String, String> headers = new HashMap<>();
    headers.put("X-Mobile-Doorman-Token", "token-1");
    headers.put("X-Mobile-Doorman-Api-Version", "7");
    headers.put("X-Mobile-Doorman-Domain", "canvas");
    // The header map must match exactly, so any header the activity adds or drops fails this
    // check.
    assertEquals(headers, webView.getLastAdditionalHttpHeaders());

    activity.findViewById(AppResources.Id.skipLoginIntroButton).performClick();
    assertTrue(activity.isFinishing());
  }
}
