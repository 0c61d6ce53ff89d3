/*
 * Puts a drawable into an ImageView wrapped in RoundedDrawable with a selection color;
 * setDrawableResource resolves a resource id first and then delegates to setDrawable.
 */
package com.alrefen.shared.image;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

public final class ImageViewKt {
   public static final void setDrawableResource(ImageView imageView, int drawableResId, int selectedColor) {
      Drawable imageDrawable = ContextCompat.getDrawable(imageView.getContext(), drawableResId);
      // A resource id that yields no drawable throws a bare NullPointerException before the view
      // is touched.
      if(imageDrawable == null) {
         throw new NullPointerException();
      }

      setDrawable(imageView, imageDrawable, selectedColor);
   }

   public static final void setDrawable(ImageView imageView, Drawable drawable, int selectedColor) {
      // The icon shows in selectedColor while the view is selected.
      imageView.setImageDrawable(new RoundedDrawable(drawable, selectedColor));
   }
}
