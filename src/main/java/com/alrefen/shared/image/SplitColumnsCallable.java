/*
 * Defers BitmapSplitter.splitIntoColumns for splitIntoColumnsAsync; the strips are cut on the
 * subscribing thread at each subscription.
 */
package com.alrefen.shared.image;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.Callable;

final class SplitColumnsCallable implements Callable<List<Bitmap>> {
   final Bitmap bitmap;
   final int xCount;

   @Override
   public List<Bitmap> call() {
      return BitmapSplitter.INSTANCE.splitIntoColumns(this.bitmap, this.xCount);
   }

   SplitColumnsCallable(Bitmap bitmap, int xCount) {
      this.bitmap = bitmap;
      this.xCount = xCount;
   }
}
