package com.alrefen.shared.image.click;

import android.view.View;

import io.reactivex.Observable;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

/**
 * Exposes debounced view clicks as an {@link Observable}.
 */
public final class ViewClicksKt {
    // Entry point used when the debounce argument is omitted
    public static Observable clicks$default(View view, Long debounce, int mask, Object marker) {
        // Bit 1 marks debounce as omitted. The resulting null leads to the 200 ms default in
        // setDebouncedClickListener.
        if ((mask & 1) != 0) {
            debounce = (Long)null;
        }

        return clicks(view, debounce);
    }

    public static final Observable<Unit> clicks(View view, Long debounce) {
        Intrinsics.checkParameterIsNotNull(view, "receiver$0");
        ClickObservable observable = new ClickObservable(view, debounce);
        return (Observable<Unit>)observable;
    }
}
