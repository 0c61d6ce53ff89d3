/*
 * Builds a two-state drawable from one icon and tints only a separate copy, the one used for the
 * selected state.
 */
package com.alrefen.shared.image;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * State icon: the drawable as it is, and tinted with selectedColor while the view is selected.
 */
public final class RoundedDrawable extends StateListDrawable {

	public RoundedDrawable(Drawable drawable, int selectedColor) {
		Drawable.ConstantState state = drawable.getConstantState();
		// newDrawable().mutate() gives the copy its own state, so the tint doesn't reach the
		// unselected drawable or other drawables from the same resource.
		Drawable selected = DrawableCompat.wrap(state != null ? state.newDrawable().mutate() : drawable.mutate());
		DrawableCompat.setTint(selected, selectedColor);
		addState(new int[]{android.R.attr.state_selected}, selected);
		// The empty state set matches any state, and a StateListDrawable uses the first entry that
		// matches, so this entry has to come after the selected one.
		addState(new int[]{}, drawable);
	}
}
