/*
 * Builds the default ad request used by every ad load, and logs ad load failures by turning the
 * numeric error code into a readable name.
 */
package com.alrefen.shared.image;

import com.google.android.gms.ads.AdRequest;

import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

public final class AdRequestHelper {
	
	public static final AdRequestHelper instance = new AdRequestHelper();
	
	private AdRequestHelper() {
	}
	
	public final AdRequest newAdRequest() {
		AdRequest request = new AdRequest.Builder().build();
		Intrinsics.checkExpressionValueIsNotNull(request, "adRequestBuilder.build()");
		return request;
	}
	
	public final void logAdLoadFailure(int errorCode, String adName) {
		Intrinsics.checkParameterIsNotNull(adName, "adName");
		String errorName;
		// Codes 0 to 3 map to fixed names and anything else logs as UNKNOWN; for example, code 3
		// with adName "Banner" logs "Banner: onAdFailedToLoad(3): ERROR_CODE_NO_FILL".
		switch (errorCode) {
			case 0:
				errorName = "ERROR_CODE_INTERNAL_ERROR";
				break;
			case 1:
				errorName = "ERROR_CODE_INVALID_REQUEST";
				break;
			case 2:
				errorName = "ERROR_CODE_NETWORK_ERROR";
				break;
			case 3:
				errorName = "ERROR_CODE_NO_FILL";
				break;
			default:
				errorName = "UNKNOWN";
				break;
		}
		Timber.e("%s: onAdFailedToLoad(%d): %s", adName, errorCode, errorName);
	}
}
