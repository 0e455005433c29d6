/*
 * Adds a progress bar straight onto an activity's window decor view, above its content, and lets
 * callers show or hide it. A global layout listener keeps placing it just below the top of the
 * content view. So a change made with setVerticalOffset() takes effect on the next layout pass.
 */
package com.garberen.android.ui.views;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import com.garberen.canvas.R;

/** Indeterminate horizontal progress bar shown at the top of an activity's content */
public class TopProgressBar {
  private final ProgressBar progressBar;
  private int verticalOffsetDp = 24;

  /** Constructs a ProgressBar at the top of {@code activity} */
  public TopProgressBar(final Activity activity) {
    // The height of 20 is in pixels, not dp.
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20);
    progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    progressBar.setIndeterminate(true);
    progressBar.setLayoutParams(layoutParams);

    final ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
    decorView.addView(progressBar);

    // Position, height scale and tint are applied again on every layout pass, because the content
    // view's top is only known once layout has run.
    decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      final View contentView = decorView.findViewById(android.R.id.content);

      @Override
      public void onGlobalLayout() {
        int contentTop = contentView.getTop();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, verticalOffsetDp, activity.getResources().getDisplayMetrics());
        progressBar.setY(contentTop + px);
        progressBar.setScaleY(6.0F);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.colorButton), PorterDuff.Mode.SRC_IN);
      }
    });

    // The bar starts hidden until show() is called.
    progressBar.setVisibility(View.GONE);
  }

  public void show()
  {
    progressBar.setVisibility(View.VISIBLE);
  }

  public void hide()
  {
    progressBar.setVisibility(View.GONE);
  }

  public void setVerticalOffset(int offsetDp)
  {
    verticalOffsetDp = offsetDp;
  }
}
