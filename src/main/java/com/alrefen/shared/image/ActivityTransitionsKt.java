/*
 * Plays a fade animation when an activity opens or closes, but only below Android 9 (API 28)
 * unless ignoreApi28 forces it. The four-argument forms supply the default flag: when bit 0 of
 * mask is set, ignoreApi28 becomes false before the two-argument form runs.
 */
package com.alrefen.shared.image;

import android.app.Activity;
import android.os.Build;

import com.alrefen.shared.R;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityTransitionsKt {
	
	public static final void fadeIn(Activity activity, boolean ignoreApi28) {
		Intrinsics.checkParameterIsNotNull(activity, "receiver$0");
		// Call this right after startActivity or finish, because overridePendingTransition only
		// changes the transition that was just requested.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || ignoreApi28) activity.overridePendingTransition(R.anim.alpha_100_from_0,
		        R.anim.hold);
	}
	
	
	public static void fadeIn(Activity activity, boolean ignoreApi28, int mask, Object marker) {
		if ((mask & 1) != 0) {
			ignoreApi28 = false;
		}
		
		fadeIn(activity, ignoreApi28);
	}
	
	public static final void fadeOut(Activity activity, boolean ignoreApi28) {
		Intrinsics.checkParameterIsNotNull(activity, "receiver$0");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || ignoreApi28) activity.overridePendingTransition(R.anim.hold,
		        R.anim.alpha_0_from_100);
	}
	
	
	public static void fadeOut(Activity activity, boolean ignoreApi28, int mask, Object marker) {
		if ((mask & 1) != 0) {
			ignoreApi28 = false;
		}
		
		fadeOut(activity, ignoreApi28);
	}
}
