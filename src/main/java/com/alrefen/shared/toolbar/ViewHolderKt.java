/*
 * Returns the Context of a view holder's item view, throwing NullPointerException instead of
 * returning null.
 */
package com.alrefen.shared.toolbar;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ViewHolderKt {
    /**
     * Context of the view holder
     */
    public static final Context getViewHolderContext(RecyclerView.ViewHolder viewHolder) {
        View view = viewHolder.itemView;
        Context context = view.getContext();
        if (context == null) {
            throw new NullPointerException();
        }
        return context;
    }
}
