/*
 * Consumer that saves no-crop aspect ratio switch changes: accept casts the emitted value to
 * Boolean, and saveNoCropAspectRatio throws on null before writing the unboxed flag to the
 * SettingsStore given at construction.
 */
package pt.muffin.instapanorama.activities;

import io.reactivex.functions.Consumer;

import kotlin.jvm.internal.Intrinsics;

import com.alrefen.shared.image.SettingsStore;

final class NoCropAspectRatioSaver<T> implements Consumer {
   final SettingsStore settings;

   NoCropAspectRatioSaver(SettingsStore settings) {
      this.settings = settings;
   }

   @Override
   public void accept(Object value) {
      saveNoCropAspectRatio((Boolean) value);
   }

   public final void saveNoCropAspectRatio(Boolean it) {
      SettingsStore store = this.settings;
      Intrinsics.checkExpressionValueIsNotNull(it, "it");
      store.setLoadLastStickyImageOptionsNoCropAspectRatio(it.booleanValue());
   }
}
