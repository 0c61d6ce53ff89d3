/*
 * Supplies the stored resolution as the value of a completed Completable, so SplitResultMapper
 * emits it only after the media scan finishes.
 */
package com.alrefen.shared.image;

import com.alrefen.shared.model.ImageSize;

import java.util.concurrent.Callable;

final class ResolutionCallable implements Callable<ImageSize> {
   final BitmapSplitter.SplitResult result;

   @Override
   public ImageSize call() {
      return this.result.getResolution();
   }

   ResolutionCallable(BitmapSplitter.SplitResult result) {
      this.result = result;
   }
}
