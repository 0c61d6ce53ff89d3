/*
 * Installs a DebouncedClickListener on a view and forwards each accepted click either to an
 * OnClickListener or to a Kotlin function of the view.
 */
package com.alrefen.shared.image.click;

import android.view.View;
import android.view.View.OnClickListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ViewClickKt {
    public static final void setDebouncedClickListener(View view, Long debounce, final OnClickListener listener) {
        Intrinsics.checkParameterIsNotNull(view, "receiver$0");
        Intrinsics.checkParameterIsNotNull(listener, "l");
        // A null debounce becomes 200 ms; zero or a negative value keeps clicks blocked only until
        // the reset posted to the view runs.
        view.setOnClickListener((OnClickListener)(new DebouncedClickListener(debounce != null ? debounce.longValue() : 200L) {
            public void onDebouncedClick(View v) {
                Intrinsics.checkParameterIsNotNull(v, "v");
                listener.onClick(v);
            }
        }));
    }


    public static final void setClickHandler(View view, final Function1<? super View, Unit> listener) {
        Intrinsics.checkParameterIsNotNull(view, "receiver$0");
        Intrinsics.checkParameterIsNotNull(listener, "l");
        // Mask 1 makes the constructor ignore the 0L, so this handler uses defaultDebounceMillis
        // (200 ms) rather than zero.
        view.setOnClickListener((OnClickListener)(new DebouncedClickListener(0L, 1, (DefaultConstructorMarker)null) {
            public void onDebouncedClick(View v) {
                Intrinsics.checkParameterIsNotNull(v, "v");
                listener.invoke(v);
            }
        }));
    }


}
