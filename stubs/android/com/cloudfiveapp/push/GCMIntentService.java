/*
 * Stand-in for com.cloudfiveapp.push.GCMIntentService (the Cloud Five push service, which is not
 * served here). It keeps the one call the app makes: when a thread is opened from a push, the
 * app's push notification is cancelled.
 */
package com.cloudfiveapp.push;

import android.app.NotificationManager;
import android.content.Context;

public class GCMIntentService {
  /** The id the push notification is shown under. */
  public static final int NOTIFICATION_ID = 1;

  public static void cancelNotification(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) {
      manager.cancel(NOTIFICATION_ID);
    }
  }
}
