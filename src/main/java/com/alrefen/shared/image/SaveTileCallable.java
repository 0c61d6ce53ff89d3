/*
 * Holds the arguments for saveTileAsync and calls BitmapSplitter.saveTile when subscribed; because
 * call may throw Exception, an IOException or NullPointerException becomes the Single's error.
 */
package com.alrefen.shared.image;

import android.graphics.Bitmap;

import java.io.File;
import java.util.concurrent.Callable;

final class SaveTileCallable implements Callable<File> {
   final Bitmap bitmap;
   final int index;
   final Bitmap.CompressFormat compressFormat;

   @Override
   public File call() throws Exception {
      return BitmapSplitter.INSTANCE.saveTile(this.bitmap, this.index, this.compressFormat);
   }

   SaveTileCallable(Bitmap bitmap, int index, Bitmap.CompressFormat compressFormat) {
      this.bitmap = bitmap;
      this.index = index;
      this.compressFormat = compressFormat;
   }
}
