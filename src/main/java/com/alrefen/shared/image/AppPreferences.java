/*
 * Stores one flag in the private preferences file named AppPreferences. The file is looked up
 * through IPApp.app on every call, so nothing here works before the Application's onCreate has
 * run, and a flag never set reads as false.
 */
package com.alrefen.shared.image;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrefen.shared.IPApp;

/**
 * App-wide flags kept in preferences: the premium state that BillingHelper reads at start and
 * writes from the billing answers.
 */
public final class AppPreferences {

	public static final AppPreferences instance = new AppPreferences();

	private AppPreferences() {
	}

	private SharedPreferences preferences() {
		return IPApp.Companion.getApp().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
	}

	public final boolean isPremium() {
		return preferences().getBoolean("IsPremium", false);
	}

	public final void setPremium(boolean premium) {
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// following isPremium already sees the new value.
		preferences().edit().putBoolean("IsPremium", premium).apply();
	}
}
