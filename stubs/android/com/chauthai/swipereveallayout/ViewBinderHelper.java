/*
 * Stand-in for com.chauthai.swipereveallayout.ViewBinderHelper (swipe-reveal-layout, which is not
 * served here). Keeps each item's open or closed state by its id, so a recycled row shows the state
 * of the item it is bound to, not of the item it showed before.
 */
package com.chauthai.swipereveallayout;

import java.util.HashSet;
import java.util.Set;

/**
 * Unlike the real helper, no lock or open-only-one state is kept.
 */
public class ViewBinderHelper {
  private final Set<String> openIds = new HashSet<>();

  public void bind(SwipeRevealLayout layout, String id) {
    layout.onStateChange = null;
    if (openIds.contains(id)) {
      layout.open(false);
    } else {
      layout.close(false);
    }
    layout.onStateChange = opened -> {
      if (opened) {
        openIds.add(id);
      } else {
        openIds.remove(id);
      }
    };
  }
}
