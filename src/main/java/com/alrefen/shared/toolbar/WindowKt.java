/*
 * Sets an activity's status bar color on API 21 and up, skipping older versions and a missing
 * window.
 */
package com.alrefen.shared.toolbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public final class WindowKt {
    @TargetApi(21)
    public static final void applyStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            if (window != null) {
                // setStatusBarColor only takes effect while the window draws system bar
                // backgrounds.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
            }
        }
    }
}
