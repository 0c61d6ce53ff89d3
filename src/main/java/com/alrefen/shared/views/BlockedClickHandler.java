/*
 * Click callback for PremiumBlockView. As a one-argument Kotlin function it receives the clicked
 * view and shows a long toast with the premium-blocked message.
 */
package com.alrefen.shared.views;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.alrefen.shared.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class BlockedClickHandler extends Lambda implements Function1 {
    final PremiumBlockView owner;

    BlockedClickHandler(PremiumBlockView premiumBlockView) {
        // Arity 1 matches Function1, and invoke casts its single argument to View.
        super(1);
        this.owner = premiumBlockView;
    }

    @Override
    public Object invoke(Object o) {
        showBlockedToast((View) o);
        return Unit.INSTANCE;
    }

    public final void showBlockedToast(View view) {
        Intrinsics.checkParameterIsNotNull(view, "it");
        Context context = this.owner.getContext();
        // When the owner has no context, no toast is shown.
        if (context != null) {
            Toast makeText = Toast.makeText(context, R.string.premium_blocked_view_default_click_toast_message, 1);
            makeText.show();
            Intrinsics.checkExpressionValueIsNotNull((Object) makeText, "Toast.makeText(this, res…uration).apply { show() }");
        }
    }
}
