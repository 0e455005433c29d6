package com.garberen.android.api;

import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.view.View;
import com.garberen.canvas.R;
import org.json.JSONObject;

/**
 * Handles a failure by saying so in a snackbar on the given view: the given message, else the
 * server's, else the network error. A request sent with retryOnFailure() gets a Retry action that
 * sends it again. With no view, a failure passes silently.
 */
public abstract class RetryableResponseHandler implements ApiRequest.ApiHandler {

  private final View view;
  /**
   * 0 means no fixed message; Android resource ids are never 0, so it is free to mark "unset".
   */
  @StringRes private final int message;

  public RetryableResponseHandler(View view) {
    this(view, 0);
  }

  public RetryableResponseHandler(View view, @StringRes int message) {
    this.view = view;
    this.message = message;
  }

  public View getView() {
    return view;
  }

  @Override
  public void onFailure(Integer statusCode, String serverMessage, final ApiRequest failedRequest, JSONObject jsonError) {
    if (view == null) {
      return;
    }
    String text = message != 0 ? view.getContext().getString(message)
        : serverMessage != null && !serverMessage.isEmpty() ? serverMessage
        : view.getContext().getString(R.string.network_error_message);
    if (failedRequest.isRetryOnFailure()) {
      Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE)
          .setAction(R.string.retry, v -> failedRequest.execute())
          .show();
    } else {
      Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }
  }
}
