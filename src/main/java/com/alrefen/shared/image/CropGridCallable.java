/*
 * Holds the arguments for one grid-cell crop so cropGridCellAsync can run
 * BitmapSplitter.cropGridCell inside Single.fromCallable, once per subscription.
 */
package com.alrefen.shared.image;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

final class CropGridCallable implements Callable<Bitmap> {
   final Bitmap bitmap;
   final int x;
   final int y;
   final int xCount;
   final int yCount;

   @Override
   public Bitmap call() {
      return BitmapSplitter.INSTANCE.cropGridCell(this.bitmap, this.x, this.y, this.xCount, this.yCount);
   }

   CropGridCallable(Bitmap bitmap, int x, int y, int xCount, int yCount) {
      this.bitmap = bitmap;
      this.x = x;
      this.y = y;
      this.xCount = xCount;
      this.yCount = yCount;
   }
}
