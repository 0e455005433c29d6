package com.garberen.android.util

import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * Ignores clicks on a view that arrive within [intervalMillis] of the previous click on it.
 */
abstract class ThrottledClickListener(private val intervalMillis: Long) : View.OnClickListener {
    /**
     * Weak keys let views that are no longer used be collected without being removed from the map.
     */
    private val lastClickTimes = WeakHashMap<View, Long>()

    /**
     * Final so subclasses can't skip the throttle; they override onThrottledClick instead.
     */
    final override fun onClick(clickedView: View) {
        val previousTime = lastClickTimes[clickedView]
        val currTime = SystemClock.uptimeMillis()
        // Every click resets the timer, including dropped ones, so steady rapid tapping keeps
        // being ignored.
        lastClickTimes[clickedView] = currTime

        // abs guards against a negative gap; a gap exactly equal to intervalMillis is still
        // dropped.
        if (previousTime == null || abs(currTime - previousTime) > intervalMillis) {
            onThrottledClick(clickedView)
        }
    }

    abstract fun onThrottledClick(view: View)
}
