/*
 * Consumer that saves no-crop scale switch changes: accept casts the emitted value to Boolean, and
 * saveNoCropScale throws on null before writing the unboxed flag to the SettingsStore given at
 * construction.
 */
package pt.muffin.instapanorama.activities;

import io.reactivex.functions.Consumer;

import kotlin.jvm.internal.Intrinsics;

import com.alrefen.shared.image.SettingsStore;

final class NoCropScaleSaver<T> implements Consumer {
   final SettingsStore settings;

   NoCropScaleSaver(SettingsStore settings) {
      this.settings = settings;
   }

   @Override
   public void accept(Object value) {
      saveNoCropScale((Boolean) value);
   }

   public final void saveNoCropScale(Boolean it) {
      SettingsStore store = this.settings;
      Intrinsics.checkExpressionValueIsNotNull(it, "it");
      store.setLoadLastStickyImageOptionsNoCropScale(it.booleanValue());
   }
}
