package com.garberen.android.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.garberen.android.Application;
import com.garberen.android.ui.views.TopProgressBar;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Scanner;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the API server under Application.baseEndpoint + "api/". GET and DELETE send params in
 * the query; POST and PUT send them as a JSON body. The handler hears the answer on the main thread:
 * onSuccess with the JSON of a 2xx response, otherwise onFailure with the status (null when the
 * server was not reached) and the body's "message".
 *
 * <p>A GET with a cache time reuses its last answer, stored under the cache directory, until that
 * time has passed, unless forceRefresh is set. A request that changes data names in cachePaths the
 * cached answers it makes stale; they are dropped when it succeeds.
 */
public class ApiRequest {

  public enum HttpMethod { GET, POST, PUT, DELETE }

  public interface ApiHandler {
    void onSuccess(JSONObject jsonResult);

    void onFailure(Integer statusCode, String message, ApiRequest request, JSONObject result);
  }

  /** How long a GET answer is reused when the constructor names no cache time. */
  public static final long DEFAULT_CACHE_MILLIS = 5 * 60 * 1000L;

  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  private static final Handler mainThread = new Handler(Looper.getMainLooper());
  /**
   * Shared by every request and built once under client()'s lock; it has no logging interceptor.
   */
  private static OkHttpClient client;

  private final String path;
  private final HttpMethod method;
  private final long cacheMillis;
  private final ApiHandler handler;

  protected JSONObject params = new JSONObject();
  /**
   * Subclasses set these in their init blocks. Each entry is a request path such as
   * "message_threads.json", which cacheDir maps to a folder.
   */
  protected String[] cachePaths = new String[0];

  private boolean forceRefresh;
  private boolean retryOnFailure;
  private boolean showProgress;
  private Request request;

  public ApiRequest(String path, HttpMethod method, ApiHandler handler) {
    // Only GET gets the default cache time; other methods get 0, which cacheFile() ignores anyway.
    this(path, method, method == HttpMethod.GET ? DEFAULT_CACHE_MILLIS : 0L, handler);
  }

  public ApiRequest(String path, HttpMethod method, long cacheMillis, ApiHandler handler) {
    this.path = path;
    this.method = method;
    this.cacheMillis = cacheMillis;
    this.handler = handler;
  }

  public String getPath() {
    return path;
  }

  public JSONObject getParams() {
    return params;
  }

  /** Fetch again even when a cached answer is still fresh. */
  public ApiRequest setForceRefresh(boolean forceRefresh) {
    this.forceRefresh = forceRefresh;
    return this;
  }

  /** Lets a RetryableResponseHandler offer to send this request again when it fails. */
  public ApiRequest retryOnFailure() {
    retryOnFailure = true;
    return this;
  }

  public boolean isRetryOnFailure() {
    return retryOnFailure;
  }

  /** Shows a progress bar on the handler's screen while the request runs. */
  public ApiRequest showProgress() {
    return setShowProgress(true);
  }

  public ApiRequest setShowProgress(boolean showProgress) {
    this.showProgress = showProgress;
    return this;
  }

  /** Puts the HTTP request together from the path, method and params; execute() builds it if needed. */
  public ApiRequest build() {
    // The endpoint is read at build time, so a request built before an endpoint change keeps the
    // old URL, including when it is retried.
    HttpUrl url = HttpUrl.parse(Application.getInstance().getBaseEndpoint() + "api/" + path);
    if (url == null) {
      throw new IllegalStateException("Bad API url for " + path);
    }
    Request.Builder builder = new Request.Builder();
    if (method == HttpMethod.GET || method == HttpMethod.DELETE) {
      HttpUrl.Builder query = url.newBuilder();
      for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
        String key = keys.next();
        // Each value is sent as its toString(): a nested object or array goes as its JSON text,
        // and JSONObject.NULL as "null".
        query.addQueryParameter(key, params.opt(key).toString());
      }
      builder.url(query.build()).method(method.name(), null);
    } else {
      // An empty params object is sent as the body {}.
      builder.url(url).method(method.name(), RequestBody.create(JSON, params.toString()));
    }
    request = builder.build();
    return this;
  }

  public void execute() {
    // Params added after build() are not sent unless build() is called again.
    if (request == null) {
      build();
    }
    final File cacheFile = cacheFile();
    if (cacheFile != null && !forceRefresh && cacheFile.exists()
        && System.currentTimeMillis() - cacheFile.lastModified() < cacheMillis) {
      try {
        final JSONObject cached = new JSONObject(read(cacheFile));
        // Posted rather than called, so cached and network answers both arrive on the main thread,
        // after execute() has returned.
        mainThread.post(() -> handler.onSuccess(cached));
        return;
      } catch (IOException | JSONException e) {
        // A cache file that cannot be read or is not JSON is removed, and the request goes to the
        // network.
        cacheFile.delete();
      }
    }
    // Only reached past the cache check, so a cached answer never shows the bar.
    final TopProgressBar progressBar = showProgress ? progressBarOnHandlersScreen() : null;
    if (progressBar != null) {
      progressBar.show();
    }
    client().newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        mainThread.post(() -> {
          if (progressBar != null) {
            progressBar.hide();
          }
          // A null status means no HTTP response arrived; the message is the IOException's.
          handler.onFailure(null, e.getMessage(), ApiRequest.this, null);
        });
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        int status = response.code();
        // string() reads and closes the body; this runs on OkHttp's thread, never the main one.
        String body = response.body() == null ? "" : response.body().string();
        JSONObject json = null;
        try {
          // An empty body is read as {}, so a 204 still succeeds with an empty object.
          json = new JSONObject(body.isEmpty() ? "{}" : body);
        } catch (JSONException e) {
          // not JSON: delivered as a failure below
        }
        // The cache write and invalidation finish on this thread before the handler runs, so a
        // screen that reloads in onSuccess already misses the dropped answers.
        if (response.isSuccessful() && json != null) {
          if (cacheFile != null) {
            write(cacheFile, body);
          }
          dropCachedPaths();
        }
        final JSONObject result = json;
        mainThread.post(() -> {
          if (progressBar != null) {
            progressBar.hide();
          }
          if (response.isSuccessful() && result != null) {
            handler.onSuccess(result);
          } else {
            // A non-2xx JSON body is passed on with its "message"; a non-JSON body leaves both
            // null.
            handler.onFailure(status, result == null ? null : result.optString("message", null),
                ApiRequest.this, result);
          }
        });
      }
    });
  }

  /**
   * Synchronized so that concurrent first calls build only one client.
   */
  private static synchronized OkHttpClient client() {
    if (client == null) {
      client = new OkHttpClient.Builder().addInterceptor(HeaderInterceptor.INSTANCE).build();
    }
    return client;
  }

  private TopProgressBar progressBarOnHandlersScreen() {
    // Only a RetryableResponseHandler carries a view, and only a view inside an Activity can host
    // the bar.
    if (handler instanceof RetryableResponseHandler) {
      View view = ((RetryableResponseHandler) handler).getView();
      if (view != null && view.getContext() instanceof Activity) {
        return new TopProgressBar((Activity) view.getContext());
      }
    }
    return null;
  }

  /** The file for this GET's answer, in the folder of its path; null when it is not cached. */
  private File cacheFile() {
    // Zero cache time marks a GET that must always reach the network.
    if (method != HttpMethod.GET || cacheMillis <= 0) {
      return null;
    }
    File dir = cacheDir(path);
    // Created before the name is chosen so write() has a folder; if that fails, the write fails
    // and its file is deleted.
    dir.mkdirs();
    try {
      // The SHA-1 of the full URL, query included, so answers to different params land in
      // different files of the same path folder.
      byte[] digest = MessageDigest.getInstance("SHA-1")
          .digest(request.url().toString().getBytes(StandardCharsets.UTF_8));
      return new File(dir, new BigInteger(1, digest).toString(16));
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }

  private void dropCachedPaths() {
    // Every answer under a path goes, whatever its query, since all of them share the folder.
    for (String cachePath : cachePaths) {
      File[] files = cacheDir(cachePath).listFiles();
      if (files != null) {
        for (File file : files) {
          file.delete();
        }
      }
    }
  }

  private static File cacheDir(String path) {
    // Slashes become underscores, giving one flat folder per path: "community_posts/mine.json"
    // becomes "community_posts_mine.json".
    return new File(new File(Application.getAppContext().getCacheDir(), "api"), path.replace('/', '_'));
  }

  private static String read(File file) throws IOException {
    try (Scanner scanner = new Scanner(file, "UTF-8")) {
      // \A matches only at the start of input, so the whole file is one token; an empty file gives
      // an empty string.
      return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
    }
  }

  private static void write(File file, String text) {
    try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      out.write(text);
    } catch (IOException e) {
      // A partly written file is removed so it is never served as a cached answer.
      file.delete();
    }
  }
}
