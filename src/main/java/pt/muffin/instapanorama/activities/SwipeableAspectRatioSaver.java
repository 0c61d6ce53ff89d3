/*
 * Consumer that saves swipeable aspect ratio switch changes: accept casts the emitted value to
 * Boolean, and saveSwipeableAspectRatio throws on null before writing the unboxed flag to the
 * SettingsStore given at construction.
 */
package pt.muffin.instapanorama.activities;

import io.reactivex.functions.Consumer;

import kotlin.jvm.internal.Intrinsics;

import com.alrefen.shared.image.SettingsStore;

final class SwipeableAspectRatioSaver<T> implements Consumer {
   final SettingsStore settings;

   SwipeableAspectRatioSaver(SettingsStore settings) {
      this.settings = settings;
   }

   @Override
   public void accept(Object value) {
      saveSwipeableAspectRatio((Boolean) value);
   }

   public final void saveSwipeableAspectRatio(Boolean it) {
      SettingsStore store = this.settings;
      Intrinsics.checkExpressionValueIsNotNull(it, "it");
      store.setLoadLastStickyImageOptionsSwipeableAspectRatio(it.booleanValue());
   }
}
