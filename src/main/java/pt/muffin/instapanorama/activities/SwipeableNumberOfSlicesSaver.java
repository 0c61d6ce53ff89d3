/*
 * Consumer that saves swipeable slice count switch changes: accept casts the emitted value to
 * Boolean, and saveSwipeableNumberOfSlices throws on null before storing the unboxed value as the
 * swipeable slices flag in SettingsStore.
 */
package pt.muffin.instapanorama.activities;

import io.reactivex.functions.Consumer;

import kotlin.jvm.internal.Intrinsics;

import com.alrefen.shared.image.SettingsStore;

final class SwipeableNumberOfSlicesSaver<T> implements Consumer {
   final SettingsStore settings;

   SwipeableNumberOfSlicesSaver(SettingsStore settings) {
      this.settings = settings;
   }

   @Override
   public void accept(Object value) {
      saveSwipeableNumberOfSlices((Boolean) value);
   }

   public final void saveSwipeableNumberOfSlices(Boolean it) {
      SettingsStore store = this.settings;
      Intrinsics.checkExpressionValueIsNotNull(it, "it");
      store.setLoadLastStickyImageOptionsSwipeableSlices(it.booleanValue());
   }
}
