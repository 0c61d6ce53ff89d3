/*
 * Callable that reads the stored swipeable slices flag from the SettingsStore given at
 * construction, letting SettingsActivity fetch the slice count switch value through
 * Single.fromCallable on the io scheduler.
 */
package pt.muffin.instapanorama.activities;

import com.alrefen.shared.image.SettingsStore;

import java.util.concurrent.Callable;

final class SwipeableNumberOfSlicesSupplier implements Callable {
   final SettingsStore settings;

   SwipeableNumberOfSlicesSupplier(SettingsStore settings) {
      this.settings = settings;
   }

   public final boolean isSwipeableNumberOfSlicesEnabled() {
      return this.settings.getLoadLastStickyImageOptionsSwipeableSlices();
   }

   @Override
   public Object call() {
      return isSwipeableNumberOfSlicesEnabled();
   }
}
