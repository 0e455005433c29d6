/*
 * Tests SettingsActivity and ChangePhotoActivity under Robolectric. The first test walks the
 * settings screen in order: the profile text, then the URL the terms dialog's WebView loads, then
 * a cache clear hidden behind the seventh tap on the user info area, then sign-out. Sign-out must
 * clear the session token and start LoginIntroActivity. The second test checks that a picked image
 * whose MediaStore query finds no row leaves the photo screen open.
 */
package com.garberen.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.garberen.android.ApiStubRule;
import com.garberen.android.Application;
import com.garberen.android.ui.firsttimeuser.LoginIntroActivity;
import com.garberen.android.ui.home.settings.SettingsActivity;
import com.garberen.android.ui.settings.ChangePhotoActivity;
import com.garberen.canvas.R;
import java.io.File;
import java.time.Duration;
import android.os.Looper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  @Test
  public void showsTheUserAndTermsTheSeventhTapClearsTheCacheAndSignOutEndsTheSession() throws Exception {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
        SettingsActivity.createIntent(Application.getInstance(), null)).setup().get();
    assertEquals("jordan.rivera@example.com", ((TextView) settings.findViewById(R.id.settingsEmailText)).getText().toString());
    assertEquals("Version 3.10.10", ((TextView) settings.findViewById(R.id.settingsBuildInfoVersionText)).getText().toString());

    settings.findViewById(R.id.settingsTermsOfService).performClick();
    WebView terms = ShadowDialog.getLatestDialog().findViewById(R.id.settingsDialogWebView);
    assertEquals(settings.getString(R.string.config_url_terms_of_service), shadowOf(terms).getLastLoadedUrl());

    // Creates a file in the cache dir's api folder to give the clear something to delete; the
    // assertion needs both mkdirs and createNewFile to return true, which they do only when folder
    // and file did not exist yet.
    File cached = new File(settings.getCacheDir(), "api/x");
    assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
    View userInfo = settings.findViewById(R.id.settingsUserInfoLayout);
    // Six taps must leave the file and the seventh must delete it, so the tap count is checked
    // exactly.
    for (int tap = 1; tap <= 6; tap++) userInfo.performClick();
    assertTrue(cached.exists());
    userInfo.performClick();
    assertFalse(cached.exists());

    // Runs main-looper tasks scheduled up to one second ahead before the sign-out click.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    settings.findViewById(R.id.settingsSignOut).performClick();
    // Sign-out clears the session token at once and starts the login intro screen.
    assertNull(Application.getInstance().getSessionToken());
    assertEquals(LoginIntroActivity.class.getName(), HomeActivityTest.nextStarted().getComponent().getClassName());
  }

  @Test
  public void aPickedPhotoTheMediaStoreDoesNotHoldLeavesTheScreenOpen() {
    ChangePhotoActivity change = Robolectric.buildActivity(ChangePhotoActivity.class).setup().get();
    change.findViewById(R.id.pick_photo_button).performClick();
    Uri picked = Uri.parse("content://media/external/images/media/7"); // its query has no row
    // Returns the picked uri as the result of the intent the button started; the screen is
    // expected to stay open because the query finds no image.
    shadowOf(change).receiveResult(shadowOf(change).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertFalse(change.isFinishing());
  }
}
