/*
 * Callable that reads the stored no-crop aspect ratio flag from the SettingsStore given at
 * construction, so SettingsActivity can fetch it through Single.fromCallable on the io scheduler.
 */
package pt.muffin.instapanorama.activities;

import com.alrefen.shared.image.SettingsStore;

import java.util.concurrent.Callable;

final class NoCropAspectRatioSupplier implements Callable {
   final SettingsStore settings;

   NoCropAspectRatioSupplier(SettingsStore settings) {
      this.settings = settings;
   }

   public final boolean isNoCropAspectRatioEnabled() {
      return this.settings.getLoadLastStickyImageOptionsNoCropAspectRatio();
   }

   @Override
   public Object call() {
      return isNoCropAspectRatioEnabled();
   }
}
