package com.garberen.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import com.garberen.android.api.Api;
import com.garberen.android.api.services.EventsApi;
import com.garberen.android.ui.events.EventRepository;
import com.garberen.android.users.CurrentUserRequest;
import com.garberen.stub.ApiStub;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import kotlin.Lazy;
import org.junit.rules.ExternalResource;

/**
 * Runs the API stand-in for one test and signs in as its user, the way the (missing) sign-in
 * would: the stand-in's address becomes the base endpoint, its token the session's, and
 * users/current.json the current user.
 */
public class ApiStubRule extends ExternalResource {
  public ApiStub stub;

  @Override
  protected void before() throws Throwable {
    // Preferences are cleared before the endpoint and token are stored, or the clearing would
    // erase them.
    clearPreferences();
    Api.reset();
    // The seed property names a data file for the stub, as in -Dseed=data.json. Without it, null
    // is passed.
    stub = ApiStub.start(System.getProperty("seed") == null ? null : new java.io.File(System.getProperty("seed")));
    AppPreferences.setBaseEndpoint(stub.baseEndpoint());
    AppPreferences.setAuthToken(stub.token());
    // Runs after the base endpoint is stored, so the new EventsApi is created against this stub.
    freshEventRepository();
    // Sign-in comes last, because it fetches from the stub with the endpoint and token set above.
    signIn();
  }

  /** Stores users/current.json, as the stand-in answers it now, as the signed-in user. */
  public void signIn() {
    // A one-element array lets the lambda set the flag, since captured locals must be effectively
    // final.
    boolean[] done = {false};
    CurrentUserRequest.Companion.fetchCurrentUser(json -> {
      Application.getInstance().setUserFromJson(json);
      done[0] = true;
      // The Kotlin callback returns Unit, which Java sees as returning null.
      return null;
    }, (status, message, request, json) -> {
      // Thrown while await idles the looper, so a failed sign-in fails the test before it starts.
      throw new AssertionError("sign-in failed: " + status + " " + message);
    });
    await(() -> done[0]);
  }

  @Override
  protected void after() {
    stub.stop();
  }

  /**
   * Robolectric keeps the app's classes, so AppPreferences' store, opened by an earlier test, is
   * still the one it writes to: emptied here, each test starts signed out with nothing stored.
   */
  public static void clearPreferences() throws ReflectiveOperationException {
    // "preferences$delegate" is Kotlin's backing field for a lazy property, so renaming the
    // property breaks this lookup. getValue opens the store if needed.
    Field store = AppPreferences.class.getDeclaredField("preferences$delegate");
    store.setAccessible(true);
    ((SharedPreferences) ((Lazy<?>) store.get(null)).getValue()).edit().clear().commit();
  }

  /** EventRepository lives as long as the classes: empty it and point its EventsApi at this stand-in. */
  private static void freshEventRepository() throws ReflectiveOperationException {
    EventRepository.INSTANCE.clearCache();
    Field delegate = EventRepository.class.getDeclaredField("eventsApi$delegate");
    delegate.setAccessible(true);
    Object lazy = delegate.get(null);
    // "_value" is the cached value inside Kotlin's lazy holder. Setting it replaces the value
    // whether or not it was computed before.
    Field value = lazy.getClass().getDeclaredField("_value");
    value.setAccessible(true);
    value.set(lazy, EventsApi.Companion.create());
  }

  /** Runs the main looper until the condition holds, as answers arrive from the stand-in. */
  public static void await(BooleanSupplier condition) {
    // A request still unanswered after 30 seconds fails the test instead of hanging.
    long end = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Callbacks are posted to the main looper, which Robolectric runs only when idled. The sleep
      // gives network threads time.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // A last idle runs tasks posted together with the answer that met the condition.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
