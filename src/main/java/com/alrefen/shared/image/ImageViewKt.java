package com.alrefen.shared.image;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

public final class ImageViewKt {
   public static final void setDrawableResource(ImageView imageView, int drawableResId, int cornerRadius) {
      // A missing drawable throws NullPointerException rather than leaving the view unchanged.
      Drawable imageDrawable = ContextCompat.getDrawable(imageView.getContext(), drawableResId);
      if(imageDrawable == null) {
         throw new NullPointerException();
      }

      setDrawable(imageView, imageDrawable, cornerRadius);
   }

   public static final void setDrawable(ImageView imageView, Drawable drawable, int cornerRadius) {
      // The drawable is always wrapped, even when cornerRadius is 0.
      RoundedDrawable roundedDrawable = new RoundedDrawable(drawable, cornerRadius);
      imageView.setImageDrawable((Drawable)roundedDrawable);
   }
}
