/*
 * Overrides the static Toast.makeText that the app calls. The toast is first built by
 * ShadowToast's own makeText, and a view is attached on top only when the target SDK is below R.
 */
package pt.muffin.instapanorama;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host setting (registered in robolectric.properties), not app code: Robolectric's Toast shadow
 * gives a text toast no view whatever the app's target SDK. A phone inflates the platform's text
 * view for an app that targets SDK 29 or lower (text toasts move into the system from 30 on); this
 * does the same, so the app meets the toast its target gives it.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
            // The layout is looked up by name in the platform's resources because its id isn't
            // public in android.R. A toast view is inflated with no parent.
            View view = LayoutInflater.from(context).inflate(
                    Resources.getSystem().getIdentifier("transient_notification", "layout", "android"), null);
            ((TextView) view.findViewById(android.R.id.message)).setText(text);
            toast.setView(view);
        }
        return toast;
    }
}
