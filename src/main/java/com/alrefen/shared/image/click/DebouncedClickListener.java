/*
 * A base click listener that forwards a click to onDebouncedClick and then ignores clicks until a
 * reset posted to the clicked view runs. Because the flag is static, one accepted click silences
 * every instance until that reset, which EnableClicksAction performs through InvokeRunnable.
 */
package com.alrefen.shared.image.click;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Click listener that ignores further clicks until the debounce interval has passed.
 * The block is shared by all instances.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    /**
     * Used by the mask constructor when its interval argument is marked as defaulted.
     */
    private static long defaultDebounceMillis = 200L;

    public static final Companion companion = new Companion(null);
    
    private static boolean clickAllowed = true;

    
    private final long debounceMillis;

    public DebouncedClickListener(long debounceMillis) {
        this.debounceMillis = debounceMillis;
    }

    public abstract void onDebouncedClick(View v);


    private static final Function0<Unit> resetClickAllowed = EnableClicksAction.INSTANCE;

    public static final void setClickAllowed(boolean allowed) {
        clickAllowed = allowed;
    }

    public void onClick(View v) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        if (clickAllowed) {
            // The flag is cleared before onDebouncedClick runs, so a click that arrives while the
            // handler is running is also ignored.
            clickAllowed = false;
            long interval = this.debounceMillis;
            // Clicks are allowed again after the interval, or after the current event when it is <= 0
            if (interval <= 0L) {
                Function0<Unit> reset = resetClickAllowed;
                Object runnable = reset;
                if (reset != null) {
                    runnable = new InvokeRunnable(reset);
                }

                // post runs the reset after the events already queued on the view's message loop.
                v.post((Runnable)runnable);
            } else {
                Function0<Unit> reset = resetClickAllowed;
                Object runnable = reset;
                if (reset != null) {
                    runnable = new InvokeRunnable(reset);
                }

                // With the 200 ms default, a second tap 150 ms after the first is dropped, while
                // one at 250 ms goes through.
                v.postDelayed((Runnable)runnable, interval);
            }

            this.onDebouncedClick(v);
        }

    }

    public DebouncedClickListener(long debounceMillis, int mask, DefaultConstructorMarker marker) {
        // Bit 1 of mask marks the interval as defaulted: mask 1 replaces the passed value with
        // defaultDebounceMillis, and mask 0 keeps it.
        this((mask & 1) != 0 ? defaultDebounceMillis : debounceMillis);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
