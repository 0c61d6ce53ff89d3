/*
 * Singleton Callable returning the output format string from the shared SettingsStore.INSTANCE;
 * SettingsActivity reads it on the io scheduler to fill the format label.
 */
package pt.muffin.instapanorama.activities;

import com.alrefen.shared.image.SettingsStore;

import java.util.concurrent.Callable;

final class OutputFormatSupplier<V> implements Callable {
   public static final OutputFormatSupplier INSTANCE = new OutputFormatSupplier();

   public final String getOutputFormat() {
      return SettingsStore.INSTANCE.getOutputFormat();
   }

   @Override
   public Object call() {
      return getOutputFormat();
   }
}
