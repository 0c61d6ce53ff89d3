/*
 * Shows the splash layout under a dark or light theme style, then opens MainActivity 600 ms after
 * each resume and finishes itself. The three resource ids are fixed in the constructor, and the
 * base class reads them through the getters. The delayed timer's subscription is passed to
 * untilPause, so each resume starts a new 600 ms wait.
 */
package pt.muffin.instapanorama.activities;

import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.alrefen.shared.image.TransitionHelper;
import com.alrefen.shared.activity.BaseThemedActivity;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import pt.muffin.instapanorama.R;

/**
 * Shows the splash layout for a short delay, then opens MainActivity.
 */
public final class SplashActivity extends BaseThemedActivity {

	@Override
	protected void initViews() {
	}

	private final int layoutId;

	@Override
	protected int getLayoutId() {
		return layoutId;
	}

	private final int darkThemeId;

	@Override
	protected int getDarkThemeId() {
		return darkThemeId;
	}

	private final int lightThemeId;

	@Override
	protected int getLightThemeId() {
		return lightThemeId;
	}

	/**
	 * Each field is assigned once here, before any base-class lifecycle code can call the getters
	 * that return them.
	 */
	public SplashActivity() {
		this.layoutId = R.layout.activity_splash;
		this.darkThemeId = R.style.AppThemeBlack_LightStatusBar_Splash;
		this.lightThemeId = R.style.AppThemeWhite_LightStatusBar_Splash;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Completable.complete() finishes at once, so the delay alone sets the wait. RxJava's
		// delay runs on its computation scheduler by default, so observeOn brings the callback
		// back to the main thread before an activity is started.
		final Disposable goMainActivity = Completable.complete().delay(SPLASH_SCREEN_WAIT_MS, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(() -> goToMain(this));

		untilPause(goMainActivity);
	}

	/**
	 * The transition is applied after the launch call. Finishing removes the splash from the back
	 * stack, so pressing Back from MainActivity does not return here.
	 */
	private void launchMainActivity() {
		MainActivity.Companion.launch(this);

		// set transition animation
		TransitionHelper.instance.fadeIn(this);
		finish();
	}

	public static final void goToMain(SplashActivity splashActivity) {
		splashActivity.launchMainActivity();
	}

	private static final long SPLASH_SCREEN_WAIT_MS = 600;

	public static final SplashActivity.Companion Companion = new SplashActivity.Companion(null);

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}

	private HashMap _$_findViewCache;

	@Override
	public void _$_clearFindViewByIdCache() {
		if (this._$_findViewCache != null) {
			this._$_findViewCache.clear();
		}
	}

	/**
	 * A hit returns the stored view. A miss calls findViewById and stores the result. A stored
	 * null still counts as a miss, so an id with no view is looked up again on every call.
	 */
	@Override
	public View _$_findCachedViewById(int id) {
		if (this._$_findViewCache == null) {
			this._$_findViewCache = new HashMap();
		}

		View view = (View) this._$_findViewCache.get(id);
		if (view == null) {
			view = this.findViewById(id);
			this._$_findViewCache.put(id, view);
		}
		return view;
	}
}
