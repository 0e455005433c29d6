package com.garberen.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.Toast;
import com.garberen.android.api.Api;
import com.garberen.android.model.Building;
import com.garberen.android.model.MoveInReport;
import com.garberen.android.model.User;
import com.garberen.android.ui.firsttimeuser.LoginIntroActivity;
import com.garberen.android.util.ErrorReporter;
import com.garberen.android.util.GlideApp;
import com.garberen.android.util.GsonProvider;
import com.garberen.android.util.ImageLoadingKt;
import com.garberen.android.util.PermissionHelper;
import com.garberen.canvas.R;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import java.io.File;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * The app's process-wide state: the API endpoint and the session (token and the signed-in user's
 * JSON), kept in {@link AppPreferences} so they outlive the process.
 */
public class Application extends android.app.Application {

  /** Where the API lives when no endpoint has been stored; it ends with a slash. */
  private static final String DEFAULT_BASE_ENDPOINT = "https://manage.garberen.com/";
  private static final String DEFAULT_APP_NAME_HEADER = "canvas";

  /**
   * Set in onCreate; until then getInstance returns null and getAppContext throws.
   */
  private static Application instance;
  private static final PermissionHelper permissionHelper = new PermissionHelper();

  /** Parsed from the stored user JSON on first use, and again whenever that JSON changes. */
  private User currentUser;
  private MoveInReport moveInReport;

  public static Application getInstance() {
    return instance;
  }

  public static Context getAppContext() {
    return instance.getApplicationContext();
  }

  public static PermissionHelper getPermissionHelper() {
    return permissionHelper;
  }

  /** No analytics service is wired in; screen views and events go to the log. */
  public static void trackScreenView(String screenName) {
    Timber.d("Screen view: %s", screenName);
  }

  public static void trackEvent(String category, String action, String label) {
    Timber.d("Event: %s / %s / %s", category, action, label);
  }

  public static void showMessage(Context context, @StringRes int message) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Assigned first, so anything started from the rest of onCreate can already use getAppContext
    // and AppPreferences.
    instance = this;
    ErrorReporter.init(this);
    // The drawer header's profile photo over the placeholder; all URIs come here, so that the
    // empty URL of a user with no photo (which loadImage skips) keeps the placeholder.
    DrawerImageLoader.init(new AbstractDrawerImageLoader() {
      @Override
      public void set(ImageView imageView, Uri uri, Drawable placeholder, String tag) {
        ImageLoadingKt.loadImage(imageView, uri.toString(), null);
      }

      @Override
      public void cancel(ImageView imageView) {
        GlideApp.with(imageView).clear(imageView);
      }

      @Override
      public Drawable placeholder(Context context, String tag) {
        return ContextCompat.getDrawable(context, R.drawable.light_gray_placeholder);
      }
    }).withHandleAllUris(true);
  }

  public String getBaseEndpoint() {
    String endpoint = AppPreferences.getBaseEndpoint();
    // An empty stored endpoint counts as unset, the same as null.
    return endpoint == null || endpoint.isEmpty() ? DEFAULT_BASE_ENDPOINT : endpoint;
  }

  public String getAppNameHeader() {
    String appName = AppPreferences.getAppNameHeader();
    return appName == null || appName.isEmpty() ? DEFAULT_APP_NAME_HEADER : appName;
  }

  public String getToken() {
    return AppPreferences.getAuthToken();
  }

  /**
   * The session is the stored token together with a stored user; null means nobody is signed in.
   */
  public String getSessionToken() {
    String json = AppPreferences.getUserJson();
    // The empty check is what detects a signed-out user, since getUserJson returns an empty string
    // rather than null when the key is missing.
    if (getToken() == null || json == null || json.isEmpty()) {
      return null;
    }
    return getToken();
  }

  public User getCurrentUser() {
    if (currentUser == null) {
      try {
        // With no stored user the JSON is empty, which JSONObject rejects; the error is reported,
        // null is returned, and the next call parses again because currentUser stays null.
        currentUser = new User(new JSONObject(AppPreferences.getUserJson()));
      } catch (JSONException e) {
        ErrorReporter.logException(e);
        return null;
      }
    }
    return currentUser;
  }

  public Building getCurrentBuilding() {
    // Throws when there is no parsable current user, so this may only be called while signed in.
    return getCurrentUser().getBuilding();
  }

  /** Stores the users/current.json result as the signed-in user. */
  public void setUserFromJson(JSONObject json) {
    // Parsed first; the stored JSON, the id and the in-memory user are then updated together so
    // getCurrentUser agrees with what is stored.
    User user = new User(json);
    AppPreferences.setUserJson(json.toString());
    AppPreferences.setUserId(user.getId());
    currentUser = user;
    ErrorReporter.setUser(user);
  }

  public MoveInReport getMoveInReport() {
    // With nothing stored, each call checks the preferences again and returns null.
    if (moveInReport == null && AppPreferences.getMoveInReportJson() != null) {
      moveInReport = GsonProvider.gson().fromJson(AppPreferences.getMoveInReportJson(), MoveInReport.class);
    }
    return moveInReport;
  }

  public void setMoveInReport(MoveInReport moveInReport) {
    this.moveInReport = moveInReport;
    // Null also removes the stored JSON, so a cleared report does not return after a restart.
    AppPreferences.setMoveInReportJson(moveInReport == null ? null : GsonProvider.gson().toJson(moveInReport));
  }

  /** Ends the session, forgets the user and their cached data, and opens the login intro. */
  public void logoutUser() {
    // The session is cleared before the login screen starts, so getSessionToken already returns
    // null there.
    AppPreferences.setAuthToken(null);
    AppPreferences.setUserJson(null);
    AppPreferences.setUserId(null);
    setMoveInReport(null);
    currentUser = null;
    // Removes ApiRequest's cached GET answers, so the next user is never served the previous
    // user's data.
    clearCacheDirectory();
    // Drops the Retrofit instance so the next Retrofit call rebuilds it with the endpoint current
    // at that time.
    Api.reset();
    ErrorReporter.clearUser();
    // NEW_TASK is required to start an activity from the application context; CLEAR_TASK removes
    // the signed-in screens from the back stack.
    startActivity(LoginIntroActivity.createIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
  }

  /** Deletes everything under the cache directory, the cached API responses among it. */
  public void clearCacheDirectory() {
    deleteContents(getCacheDir());
  }

  private static void deleteContents(File dir) {
    File[] files = dir.listFiles();
    // listFiles returns null for a missing or unreadable directory, and then there is nothing to
    // delete.
    if (files == null) {
      return;
    }
    for (File file : files) {
      // Children are emptied first because File.delete fails on a non-empty directory; failed
      // deletes are ignored.
      if (file.isDirectory()) {
        deleteContents(file);
      }
      file.delete();
    }
  }
}
