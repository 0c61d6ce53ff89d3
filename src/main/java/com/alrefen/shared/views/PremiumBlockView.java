/*
 * Overlay layout that covers blocked premium content. Each constructor inflates the lock layout
 * into itself, fills its background with the theme's premium overlay colour, and installs a
 * BlockedClickHandler so that a tap shows the blocked toast. All three constructors repeat the
 * same three steps, so any change to the setup has to be made in each of them.
 */
package com.alrefen.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.alrefen.shared.R;
import com.alrefen.shared.image.click.ViewClickKt;
import com.alrefen.shared.toolbar.ResourcesKt;
import com.alrefen.shared.toolbar.ViewKt;

import kotlin.jvm.internal.Intrinsics;

public final class PremiumBlockView extends FrameLayout {
    public PremiumBlockView(Context context) throws Throwable {
        super(context);
        Intrinsics.checkParameterIsNotNull(context,"context");
        // Passing this as the root attaches the inflated lock views as children of this
        // FrameLayout.
        View.inflate(ViewKt.requireContext(this), R.layout.view_premium_lock, this);
        setBackgroundColor(ResourcesKt.getThemeColor(ViewKt.requireContext(this), R.attr.themePremiumOverlayColor));
        // The handler keeps this view so it can look up its context when clicked.
        ViewClickKt.setClickHandler(this, new BlockedClickHandler(this));
    }

    public PremiumBlockView(Context context, AttributeSet attributeSet) throws Throwable {
        super(context, attributeSet);
        Intrinsics.checkParameterIsNotNull(context,"context");
        View.inflate(ViewKt.requireContext(this), R.layout.view_premium_lock, this);
        setBackgroundColor(ResourcesKt.getThemeColor(ViewKt.requireContext(this), R.attr.themePremiumOverlayColor));
        ViewClickKt.setClickHandler(this, new BlockedClickHandler(this));
    }

    public PremiumBlockView(Context context, AttributeSet attributeSet, int defStyleAttr) throws Throwable {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkParameterIsNotNull(context,"context");
        View.inflate(ViewKt.requireContext(this), R.layout.view_premium_lock, this);
        setBackgroundColor(ResourcesKt.getThemeColor(ViewKt.requireContext(this), R.attr.themePremiumOverlayColor));
        ViewClickKt.setClickHandler(this, new BlockedClickHandler(this));
    }
}
