package com.garberen.android.util

import android.support.v4.graphics.drawable.DrawableCompat
import android.view.Menu
import android.view.MenuItem

fun Menu.tintMenuIcons(color: Int) {
    for (i in 0 until size()) {
        getItem(i).tintIcon(color)
    }
}

private fun MenuItem.tintIcon(color: Int) {
    icon?.let { icon ->
        val wrap = DrawableCompat.wrap(icon)
        // The icon is mutated so the tint doesn't affect other users of the same drawable.
        icon.mutate()
        DrawableCompat.setTint(wrap, color)
        // The wrapper is set, since on older platforms it is a separate drawable that holds the tint.
        setIcon(wrap)
    }
}
