/*
 * Captures the arguments of cropSquareAsync and runs BitmapSplitter.cropSquare when the Single is
 * subscribed, on the subscribing thread.
 */
package com.alrefen.shared.image;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

final class CropSquareCallable implements Callable<Bitmap> {
   final Bitmap bitmap;
   final int x;
   final int totalSquares;

   @Override
   public Bitmap call() {
      return BitmapSplitter.INSTANCE.cropSquare(this.bitmap, this.x, this.totalSquares);
   }

   CropSquareCallable(Bitmap bitmap, int x, int totalSquares) {
      this.bitmap = bitmap;
      this.x = x;
      this.totalSquares = totalSquares;
   }
}
