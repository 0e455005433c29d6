/*
 * Tests ApiRequest from end to end against the ApiStub server that ApiStubRule starts and signs in
 * to. A recording handler appends one line per answer to heard. run waits on the main looper until
 * a new line appears, so tests read the answers by index in the order they were sent. The counter
 * route returns a number that rises on each request it actually serves, which shows whether an
 * answer came from the server or from the cache.
 */
package com.garberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.ApiRequest.HttpMethod;
import com.garberen.android.api.RetryableResponseHandler;
import com.garberen.android.ui.firsttimeuser.LoginIntroActivity;
import com.garberen.stub.ApiStub;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  /** What a handler heard: "ok <json>" or "failed <status> <message>". */
  private final List<String> heard = new ArrayList<>();
  /**
   * Incremented inside the GET route, so each request the server serves gets the next count,
   * starting at 1.
   */
  private int counter;

  private final ApiRequest.ApiHandler recorder = new ApiRequest.ApiHandler() {
    @Override
    public void onSuccess(JSONObject jsonResult) {
      heard.add("ok " + jsonResult);
    }

    @Override
    public void onFailure(Integer statusCode, String message, ApiRequest request, JSONObject result) {
      heard.add("failed " + statusCode + " " + message);
    }
  };

  @Before
  public void counterRoutes() {
    api.stub.route("GET", "test/counter.json", call -> ApiStub.success("count", new JsonPrimitive(++counter)));
    // Echoes the posted "to" parameter back, so tests see what reached the server.
    api.stub.route("POST", "test/bump.json", call -> ApiStub.success("to", new JsonPrimitive(String.valueOf(call.param("to")))));
  }

  /**
   * Sends the request and blocks until the handler has recorded one more answer, whether success
   * or failure.
   */
  private void run(ApiRequest request) {
    int before = heard.size();
    request.execute();
    ApiStubRule.await(() -> heard.size() > before);
  }

  @Test
  public void sendsMethodPathParamsAndHeadersAndDeliversTheAnswer() throws JSONException {
    ApiRequest post = new ApiRequest("test/bump.json", HttpMethod.POST, recorder);
    post.getParams().put("to", "7");
    run(post);
    assertEquals("ok {\"success\":true,\"to\":\"7\"}", heard.get(0));
    // The last recorded call is the POST just sent. Its body, path and headers are compared with
    // what ApiRequest set.
    ApiStub.Call call = api.stub.calls.get(api.stub.calls.size() - 1);
    assertEquals("POST test/bump.json", call.method + " " + call.path);
    assertEquals("7", call.body.get("to").getAsString());
    assertEquals(api.stub.token(), call.headers.get("x-mobile-doorman-token"));
    assertEquals("7", call.headers.get("x-mobile-doorman-api-version"));
    assertEquals("Android", call.headers.get("x-mobile-doorman-device-platform"));

    ApiRequest get = new ApiRequest("test/counter.json", HttpMethod.GET, 0L, recorder);
    get.getParams().put("page", "2");
    run(get);
    assertEquals("2", api.stub.calls.get(api.stub.calls.size() - 1).query.get("page"));

    run(new ApiRequest("no/such.json", HttpMethod.GET, 0L, recorder));
    assertEquals("failed 404 No such endpoint: GET no/such.json", heard.get(2));

    AppPreferences.setAuthToken("expired");
    run(new ApiRequest("test/counter.json", HttpMethod.GET, 0L, recorder));
    assertEquals("failed 401 Please sign in again.", heard.get(3));

    // Nothing answers on port 1 here, so no HTTP status comes back and the handler gets a null
    // status code.
    AppPreferences.setBaseEndpoint("http://127.0.0.1:1/");
    run(new ApiRequest("test/counter.json", HttpMethod.GET, 0L, recorder));
    assertTrue(heard.get(4), heard.get(4).startsWith("failed null "));
  }

  @Test
  public void getAnswersAreCachedUntilRefreshedOrDroppedByARequestThatNamesThem() {
    run(new ApiRequest("test/counter.json", HttpMethod.GET, recorder));
    // The second GET is answered from the cache, so it still reads count 1.
    run(new ApiRequest("test/counter.json", HttpMethod.GET, recorder));
    assertEquals("ok {\"success\":true,\"count\":1}", heard.get(1));

    run(new ApiRequest("test/counter.json", HttpMethod.GET, recorder).setForceRefresh(true));
    assertEquals("ok {\"success\":true,\"count\":2}", heard.get(2));

    // Listing the counter's path in cachePaths makes this POST drop that cached answer. The next
    // GET then reaches the server and reads 3, at entry 4, after the bump's own answer at entry 3.
    ApiRequest bump = new ApiRequest("test/bump.json", HttpMethod.POST, recorder) {
      {
        cachePaths = new String[] {"test/counter.json"};
      }
    };
    run(bump);
    run(new ApiRequest("test/counter.json", HttpMethod.GET, recorder));
    assertEquals("ok {\"success\":true,\"count\":3}", heard.get(4));

    // Emptying the cache directory also sends the next GET to the server, which gives 4.
    Application.getInstance().clearCacheDirectory();
    run(new ApiRequest("test/counter.json", HttpMethod.GET, recorder));
    assertEquals("ok {\"success\":true,\"count\":4}", heard.get(5));
  }

  @Test
  public void aFailedRequestSentWithRetryOnFailureOffersRetryThatSendsItAgain() {
    LoginIntroActivity activity = Robolectric.buildActivity(LoginIntroActivity.class).setup().get();
    // The handler puts its Retry snackbar on this view, so the activity must be set up first.
    View anchor = activity.findViewById(AppResources.Id.skipLoginIntroButton);
    List<Integer> failures = new ArrayList<>();
    RetryableResponseHandler handler = new RetryableResponseHandler(anchor) {
      @Override
      public void onSuccess(JSONObject jsonResult) {
      }

      @Override
      public void onFailure(Integer statusCode, String message, ApiRequest failedRequest, JSONObject json) {
        // Keeps RetryableResponseHandler's own failure handling, which puts up the Retry snackbar
        // checked below.
        super.onFailure(statusCode, message, failedRequest, json);
        failures.add(statusCode);
      }
    };
    new ApiRequest("no/such.json", HttpMethod.GET, 0L, handler).retryOnFailure().execute();
    ApiStubRule.await(() -> failures.size() == 1);

    View snackbar = activity.findViewById(android.support.design.R.id.snackbar_action);
    assertEquals("Retry", ((TextView) snackbar).getText().toString());
    int calls = api.stub.calls.size();
    // Clicking Retry sends the same request again, which shows up as one more recorded call and a
    // second 404.
    snackbar.performClick();
    ApiStubRule.await(() -> failures.size() == 2);
    assertEquals(calls + 1, api.stub.calls.size());
  }
}
