/*
 * Applies the fade-in and fade-out activity transitions like ActivityTransitionsKt, but with no
 * way to force them: on Android 9 (API 28) and newer these calls do nothing and the default
 * transition plays.
 */
package com.alrefen.shared.image;

import android.app.Activity;
import android.os.Build;

import com.alrefen.shared.R;

import kotlin.jvm.internal.Intrinsics;

public final class TransitionHelper {
	
	public static final TransitionHelper instance = new TransitionHelper();
	
	private TransitionHelper() {
	}
	
	public final void fadeIn(Activity activity) {
		Intrinsics.checkParameterIsNotNull(activity, "activity");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activity.overridePendingTransition(R.anim.alpha_100_from_0,
		        R.anim.hold);
	}
	
	public final void fadeOut(Activity activity) {
		Intrinsics.checkParameterIsNotNull(activity, "activity");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) activity.overridePendingTransition(R.anim.hold,
		        R.anim.alpha_0_from_100);
	}
}
