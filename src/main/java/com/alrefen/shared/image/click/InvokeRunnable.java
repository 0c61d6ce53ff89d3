/*
 * Adapts a Kotlin Function0 to Runnable so it can be posted to a view; run invokes the action and
 * discards its result.
 */
package com.alrefen.shared.image.click;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class InvokeRunnable implements Runnable {
    private final Function0 action;

    public final void run() {
        Object result = this.action.invoke();
        Intrinsics.checkExpressionValueIsNotNull(result, "invoke(...)");
    }

    public InvokeRunnable(Function0 action) {
        this.action = action;
    }
}
