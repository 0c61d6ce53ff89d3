/*
 * Second step of splitFileAndSave: flatMap turns each SplitResult into a media scan of its tile
 * files and emits the stored resolution once the scan completes.
 */
package com.alrefen.shared.image;

import android.content.Context;

import com.alrefen.shared.model.ImageSize;

import io.reactivex.Single;
import io.reactivex.functions.Function;

final class SplitResultMapper implements Function<BitmapSplitter.SplitResult, Single<ImageSize>> {
   final Context context;

   @Override
   public Single<ImageSize> apply(BitmapSplitter.SplitResult splitBitmapAndSaveResult) {
      return this.saveAndMap(splitBitmapAndSaveResult);
   }

   public final Single<ImageSize> saveAndMap(BitmapSplitter.SplitResult splitBitmapAndSaveResult) {
      // Passes deleteOnFinish as false; an empty file list makes scanFiles fail, and that error
      // takes the place of the resolution.
      return MediaScanHelper.scanFiles(this.context, splitBitmapAndSaveResult.getFileList())
              .toSingle(new ResolutionCallable(splitBitmapAndSaveResult));
   }

   SplitResultMapper(Context context) {
      this.context = context;
   }
}
