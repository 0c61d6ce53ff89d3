/*
 * Callable that reads the stored swipeable aspect ratio flag from the SettingsStore given at
 * construction, so SettingsActivity can fetch it through Single.fromCallable on the io scheduler.
 */
package pt.muffin.instapanorama.activities;

import com.alrefen.shared.image.SettingsStore;

import java.util.concurrent.Callable;

final class SwipeableAspectRatioSupplier implements Callable {
   final SettingsStore settings;

   SwipeableAspectRatioSupplier(SettingsStore settings) {
      this.settings = settings;
   }

   public final boolean isSwipeableAspectRatioEnabled() {
      return this.settings.getLoadLastStickyImageOptionsSwipeableAspectRatio();
   }

   @Override
   public Object call() {
      return isSwipeableAspectRatioEnabled();
   }
}
