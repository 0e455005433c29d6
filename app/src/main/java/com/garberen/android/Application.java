package com.garberen.android;

import android.content.Context;

/**
 * The app's process-wide state: the API endpoint and the session, kept in {@link AppPreferences}.
 */
public class Application extends android.app.Application {

  /** Where the API lives when no endpoint has been stored; it ends with a slash. */
  private static final String DEFAULT_BASE_ENDPOINT = "https://manage.garberen.com/";
  private static final String DEFAULT_APP_NAME_HEADER = "canvas";

  private static Application instance;

  public static Application getInstance() {
    return instance;
  }

  public static Context getAppContext() {
    return instance.getApplicationContext();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  public String getBaseEndpoint() {
    String endpoint = AppPreferences.getBaseEndpoint();
    return endpoint == null || endpoint.isEmpty() ? DEFAULT_BASE_ENDPOINT : endpoint;
  }

  public String getAppNameHeader() {
    String appName = AppPreferences.getAppNameHeader();
    return appName == null || appName.isEmpty() ? DEFAULT_APP_NAME_HEADER : appName;
  }

  public String getToken() {
    return AppPreferences.getAuthToken();
  }
}
