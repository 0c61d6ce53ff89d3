/*
 * Reads the dark mode flag from the SettingsStore given at construction; call boxes it so
 * SettingsActivity can run the read through Single.fromCallable.
 */
package pt.muffin.instapanorama.activities;

import com.alrefen.shared.image.SettingsStore;

import java.util.concurrent.Callable;

final class DarkThemeSupplier implements Callable {
   final SettingsStore settings;

   DarkThemeSupplier(SettingsStore settings) {
      this.settings = settings;
   }

   public final boolean isDarkThemeEnabled() {
      return this.settings.getDarkMode();
   }

   @Override
   public Object call() {
      return isDarkThemeEnabled();
   }
}
