package com.alrefen.shared.toolbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;

public final class WindowKt {
    @TargetApi(21)
    public static final void applyStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            if (window != null) {
                // The window must draw system bar backgrounds, or setStatusBarColor has no visible
                // effect.
                window.addFlags(Integer.MIN_VALUE);
                window.setStatusBarColor(color);
            }
        }
    }
}
