/*
 * Checks two things BaseActivity and BaseThemedActivity promise. Subscriptions tied to pause or
 * stop end at that event, including subscriptions made after the activity comes back. The theme
 * follows the dark mode setting at the moment an activity is created.
 */
package com.alrefen.shared.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;

import com.alrefen.shared.image.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * The smallest concrete activity: a built-in list item layout, the AppCompat dark and light
     * themes, no view setup, and small wrappers that expose untilPause and untilStop to the tests.
     */
    public static class ScreenActivity extends BaseThemedActivity {
        @Override
        protected int getLayoutId() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected int getDarkThemeId() {
            return androidx.appcompat.R.style.Theme_AppCompat;
        }

        @Override
        protected int getLightThemeId() {
            return androidx.appcompat.R.style.Theme_AppCompat_Light;
        }

        @Override
        protected void initViews() {
        }

        Disposable subscribeUntilPause() {
            // A subscription to a subject that never emits or completes ends only when it is
            // disposed, so its isDisposed shows exactly what untilPause did.
            return untilPause(PublishSubject.create().subscribe());
        }

        Disposable subscribeUntilStop() {
            return untilStop(PublishSubject.create().subscribe());
        }

        boolean isLightTheme() {
            TypedValue value = new TypedValue();
            // The light AppCompat theme sets isLightTheme to true and the dark one sets it to
            // false; data holds the value as non-zero or zero.
            getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
            return value.data != 0;
        }
    }

    @Test
    public void subscriptionsEndAtPauseAndStop_andLaterOnesStillRun() {
        // setup() takes the activity through create, start and resume.
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        ScreenActivity activity = controller.get();
        Disposable firstPause = activity.subscribeUntilPause();
        Disposable firstStop = activity.subscribeUntilStop();

        controller.pause().stop();
        assertTrue(firstPause.isDisposed());
        assertTrue(firstStop.isDisposed());

        // Coming back: what is subscribed now lives until the next pause / stop.
        controller.restart().resume();
        Disposable secondPause = activity.subscribeUntilPause();
        Disposable secondStop = activity.subscribeUntilStop();
        assertFalse(secondPause.isDisposed());
        assertFalse(secondStop.isDisposed());

        controller.pause().stop();
        assertTrue(secondPause.isDisposed());
        assertTrue(secondStop.isDisposed());
    }

    @Test
    public void themeFollowsDarkMode() {
        assertTrue(Robolectric.buildActivity(ScreenActivity.class).setup().get().isLightTheme());

        // Only activities created after the switch pick up the dark theme, so a new activity is
        // built to check it.
        SettingsStore.INSTANCE.setDarkMode(true);
        assertFalse(Robolectric.buildActivity(ScreenActivity.class).setup().get().isLightTheme());
    }
}
