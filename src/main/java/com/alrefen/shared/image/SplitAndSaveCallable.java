/*
 * Carries the arguments of splitFileAndSave into Single.fromCallable, and call then runs the whole
 * decode, crop, save and EXIF job on the subscribing thread. It goes through splitFileUnchecked
 * because decodeAndSplit is private, and splitFileAndSave has already rejected a null path.
 * Checked exceptions become the Single's error.
 */
package com.alrefen.shared.image;

import android.graphics.Bitmap;

import com.alrefen.shared.model.ExifData;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class SplitAndSaveCallable implements Callable<BitmapSplitter.SplitResult> {
   final String path;
   final int xCount;
   final Bitmap.CompressFormat compressFormat;
   final ExifData exifInfoToSave;
   final Function1<? super Integer, Unit> onProgress;

   @Override
   public BitmapSplitter.SplitResult call() throws Exception {
      return BitmapSplitter.splitFileUnchecked(BitmapSplitter.INSTANCE, this.path, this.xCount, this.compressFormat, this.exifInfoToSave, this.onProgress);
   }

   SplitAndSaveCallable(String path, int xCount, Bitmap.CompressFormat compressFormat, ExifData exifInfoToSave,
                        Function1<? super Integer, Unit> onProgress) {
      this.path = path;
      this.xCount = xCount;
      this.compressFormat = compressFormat;
      this.exifInfoToSave = exifInfoToSave;
      this.onProgress = onProgress;
   }
}
