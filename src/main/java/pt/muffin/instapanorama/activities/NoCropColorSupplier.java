/*
 * Callable that reads the stored no-crop background flag, which backs the no-crop color switch,
 * from the SettingsStore given at construction.
 */
package pt.muffin.instapanorama.activities;

import com.alrefen.shared.image.SettingsStore;

import java.util.concurrent.Callable;

final class NoCropColorSupplier implements Callable {
   final SettingsStore settings;

   NoCropColorSupplier(SettingsStore settings) {
      this.settings = settings;
   }

   public final boolean isNoCropColorEnabled() {
      return this.settings.getLoadLastStickyImageOptionsNoCropBackground();
   }

   @Override
   public Object call() {
      return isNoCropColorEnabled();
   }
}
