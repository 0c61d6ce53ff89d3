/*
 * Checks that ImageViewKt.setDrawable gives an ImageView a drawable whose current state is tinted
 * with the given colour only while the view is selected. The tint is read from the drawable's
 * fields by reflection, because Robolectric's graphics don't paint tints and so the pixels can't
 * be compared.
 */
package com.alrefen.shared.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StateIconTest {

    /** The tint the icon draws with (the test graphics don't paint tints), or null. */
    private static ColorStateList tint(Drawable drawable) {
        // Reads BitmapDrawable's internal state object by field name, then the tint stored in it.
        Object state = ReflectionHelpers.getField(drawable, "mBitmapState");
        return ReflectionHelpers.getField(state, "mTint");
    }

    @Test
    public void selectedStateIconShowsTheAccentColour() {
        ImageView icon = new ImageView(RuntimeEnvironment.getApplication());
        Bitmap white = TestImages.bands(4, 4, Color.WHITE);
        ImageViewKt.setDrawable(icon, new BitmapDrawable(icon.getResources(), white), Color.BLUE);

        // getCurrent returns the drawable chosen for the view's present state, so each check
        // follows the selected flag.
        assertNull(tint(icon.getDrawable().getCurrent()));
        icon.setSelected(true);
        // Selecting the view switches the current drawable to one tinted with the colour passed to
        // setDrawable.
        assertEquals(Color.BLUE, tint(icon.getDrawable().getCurrent()).getDefaultColor());
        icon.setSelected(false);
        assertNull(tint(icon.getDrawable().getCurrent()));
    }
}
