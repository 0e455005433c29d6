package com.garberen.android.ui.home.myunit.card

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.util.inflateView
import com.garberen.android.util.setVisible
import com.garberen.canvas.R

/**
 * Builds the My Unit cards: a title, a background icon, an add button and a layout for the rows.
 */
object CardFactory {

    /**
     * Returns the card without attaching it; the caller adds it to layout and its rows to the
     * card's R.id.myUnitCardRowLayout. showEmptyText shows emptyText, for a card with no rows.
     */
    fun addCard(
        layout: LinearLayout,
        @StringRes title: Int,
        @StringRes emptyText: Int = 0,
        @DrawableRes backgroundResId: Int = 0,
        onBtnClick: (() -> Unit)? = null,
        showBtn: Boolean = true,
        showEmptyText: Boolean
    ): View {
        // The inflated card is not attached here; the caller decides where it goes.
        val card = layout.inflateView(R.layout.my_unit_card)
        card.findViewById<TextView>(R.id.myUnitCardTitle).setText(title)
        card.findViewById<TextView>(R.id.myUnitCardEmptyText).apply {
            // A zero emptyText means there is none, so the text stays hidden even when
            // showEmptyText is true.
            setVisible(showEmptyText && emptyText != 0)
            if (emptyText != 0) setText(emptyText)
        }
        card.findViewById<ImageView>(R.id.myUnitCardBackgroundIcon).apply {
            setVisible(backgroundResId != 0)
            // A zero backgroundResId hides the icon instead of loading a resource.
            if (backgroundResId != 0) setImageResource(backgroundResId)
        }
        card.findViewById<View>(R.id.myUnitCardAddButton).apply {
            // The button is hidden when showBtn is false or there is no callback. The listener is
            // set either way, and a null callback makes a click do nothing.
            setVisible(showBtn && onBtnClick != null)
            setOnClickListener { onBtnClick?.invoke() }
        }
        return card
    }

    /** Asks before a delete; onConfirm runs only when the user confirms. */
    fun showDeleteConfirmation(context: Context, @StringRes message: Int, onConfirm: () -> Unit) {
        // Cancel and closing the dialog leave onConfirm unrun.
        MaterialDialog.Builder(context)
            .content(message)
            .positiveText(R.string.my_unit_card_dialog_delete)
            .negativeText(android.R.string.cancel)
            .onPositive { _, _ -> onConfirm() }
            .show()
    }
}
