/*
 * Stand-in for com.rollbar.android.Rollbar (the rollbar-android error-reporting service, which is
 * not served here). It keeps the calls the app makes and writes each report to the Android log,
 * with the person and custom data it was configured with, instead of sending it.
 */
package com.rollbar.android;

import android.content.Context;
import android.util.Log;
import com.rollbar.api.payload.data.Level;
import com.rollbar.notifier.config.Config;
import com.rollbar.notifier.config.ConfigBuilder;
import com.rollbar.notifier.config.ConfigProvider;

public class Rollbar {
  private static final String TAG = "Rollbar";
  private static Rollbar instance;

  private final String environment;
  private Config config;
  private String person;

  private Rollbar(String accessToken, String environment) {
    this.environment = environment;
    this.config = ConfigBuilder.withAccessToken(accessToken).environment(environment).build();
  }

  /**
   * This stub ignores registerExceptionHandler, includeLogcat and the context. rollbar-android
   * installs an uncaught-exception handler when registerExceptionHandler is true, but no handler
   * is installed here.
   */
  public static Rollbar init(Context context, String accessToken, String environment,
      boolean registerExceptionHandler, boolean includeLogcat) {
    if (instance == null) {
      instance = new Rollbar(accessToken, environment);
    }
    return instance;
  }

  public static Rollbar instance() {
    return instance;
  }

  public static boolean isInit() {
    return instance != null;
  }

  public void configure(ConfigProvider provider) {
    config = provider.provide(ConfigBuilder.withConfig(config));
  }

  public void setPersonData(String id, String username, String email) {
    person = id + " " + username + " <" + email + ">";
  }

  public void clearPersonData() {
    person = null;
  }

  public void log(String message, Level level) {
    log(null, message, level);
  }

  public void log(Throwable throwable, String message, Level level) {
    String custom = config.custom() == null ? "" : " " + config.custom().provide();
    Log.println(priority(level), TAG, "[" + environment + "] " + level + ": " + message
        + (person == null ? "" : " (person " + person + ")") + custom
        + (throwable == null ? "" : "\n" + Log.getStackTraceString(throwable)));
  }

  private static int priority(Level level) {
    switch (level) {
      case CRITICAL:
      case ERROR:
        return Log.ERROR;
      case WARNING:
        return Log.WARN;
      case INFO:
        return Log.INFO;
      default:
        return Log.DEBUG;
    }
  }
}
