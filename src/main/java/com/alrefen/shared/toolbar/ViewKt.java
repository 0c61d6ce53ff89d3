package com.alrefen.shared.toolbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewKt {
    /**
     * Returns a non-null context associated with this view or throws an
     * {@link IllegalStateException} if the view isn't attached to a context yet.
     *
     * @see View#getContext()
     */
    public static final Context requireContext(View view) {
        Context context = view.getContext();
        if (context == null) {
            throw new IllegalStateException("View " + view + " not attached to a context.");
        }
        return context;
    }

    /**
     * Inflates a layout resource with this view group as parent, without attaching it.
     */
    public static final View inflate(ViewGroup viewGroup, int layoutRes) {
        // The parent supplies layout params for the inflated root. With attachToRoot false, the
        // inflated view itself is returned and adding it is left to the caller.
        return LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes, viewGroup, false);
    }
}
