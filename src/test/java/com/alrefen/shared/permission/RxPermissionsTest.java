package com.alrefen.shared.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.PublishSubject;

@RunWith(RobolectricTestRunner.class)
public class RxPermissionsTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public static class HostActivity extends FragmentActivity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void grantedPermissionsPassWithoutAsking() {
        FragmentActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(READ, WRITE);

        new RxPermissions(activity).request(READ, WRITE).test().assertValues(true).assertComplete();
        assertNoRequest(activity);
    }

    @Test
    public void eachClickAsksAndPassesOnTheAnswer() {
        FragmentActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        PublishSubject<Object> clicks = PublishSubject.create();
        TestObserver<Boolean> answers = clicks.compose(new RxPermissions(activity).<Object>ensure(READ, WRITE)).test();

        clicks.onNext(1);
        answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        clicks.onNext(2);
        answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        answers.assertValues(false, true);
    }

    private static void answer(FragmentActivity activity, int... grants) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ, WRITE}, request.requestedPermissions);
        // What the system does when the dialog closes: the next request may then be asked.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
    }

    private static void assertNoRequest(FragmentActivity activity) {
        org.junit.Assert.assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
