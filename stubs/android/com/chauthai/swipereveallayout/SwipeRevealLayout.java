/*
 * Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout (swipe-reveal-layout, which is not
 * served here). A frame of two children: the first is the view behind, laid at the right edge; the
 * second is the main view. Dragging the main view to the left reveals the view behind it; let go
 * past half its width it stays open, else it closes.
 */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The dragEdge and mode attributes are ignored here; the real layout reads them.
 */
public class SwipeRevealLayout extends FrameLayout {

  interface OnStateChange {
    void onStateChange(boolean opened);
  }

  private final int touchSlop;
  private float downX;
  private float downY;
  private float startTranslation;
  private boolean dragging;
  private boolean opened;
  OnStateChange onStateChange;

  public SwipeRevealLayout(Context context) {
    this(context, null);
  }

  public SwipeRevealLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  private View mainView() {
    return getChildAt(getChildCount() - 1);
  }

  private int revealWidth() {
    return getChildCount() < 2 ? 0 : getChildAt(0).getWidth();
  }

  public boolean isOpened() {
    return opened;
  }

  public void open(boolean animate) {
    settle(true, animate);
  }

  public void close(boolean animate) {
    settle(false, animate);
  }

  private void settle(boolean open, boolean animate) {
    opened = open;
    View main = mainView();
    if (main != null) {
      float target = open ? -revealWidth() : 0;
      if (animate) {
        main.animate().translationX(target).setDuration(150).start();
      } else {
        main.animate().cancel();
        main.setTranslationX(target);
      }
    }
    if (onStateChange != null) {
      onStateChange.onStateChange(open);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // the view behind may get its width only now: an open row keeps it revealed
    if (opened && mainView() != null && !dragging) {
      mainView().setTranslationX(-revealWidth());
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    return track(event) && dragging;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    track(event);
    return true;
  }

  /** Follows a horizontal drag; false when there is nothing to drag. */
  private boolean track(MotionEvent event) {
    View main = mainView();
    if (main == null || getChildCount() < 2) {
      return false;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        startTranslation = main.getTranslationX();
        dragging = false;
        break;
      case MotionEvent.ACTION_MOVE:
        float dx = event.getX() - downX;
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
          dragging = true;
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (dragging) {
          main.setTranslationX(Math.max(-revealWidth(), Math.min(0, startTranslation + dx)));
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (dragging) {
          dragging = false;
          // Only position decides here; the real layout also settles on a fast fling.
          settle(main.getTranslationX() < -revealWidth() / 2f, true);
        }
        break;
      default:
        break;
    }
    return true;
  }
}
