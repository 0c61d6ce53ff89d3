/*
 * Callable that reads the stored no-crop scale flag from the SettingsStore given at construction,
 * so SettingsActivity can fetch it through Single.fromCallable off the main thread.
 */
package pt.muffin.instapanorama.activities;

import com.alrefen.shared.image.SettingsStore;

import java.util.concurrent.Callable;

final class NoCropScaleSupplier implements Callable {
   final SettingsStore settings;

   NoCropScaleSupplier(SettingsStore settings) {
      this.settings = settings;
   }

   public final boolean isNoCropScaleEnabled() {
      return this.settings.getLoadLastStickyImageOptionsNoCropScale();
   }

   @Override
   public Object call() {
      return isNoCropScaleEnabled();
   }
}
