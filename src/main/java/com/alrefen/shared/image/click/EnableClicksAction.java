/*
 * A single stateless Function0 that sets DebouncedClickListener's shared flag back to true.
 * DebouncedClickListener wraps it in an InvokeRunnable and posts it after each accepted click.
 */
package com.alrefen.shared.image.click;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EnableClicksAction extends Lambda implements Function0 {
        
        public static final EnableClicksAction INSTANCE = new EnableClicksAction();

        @Override
        public Object invoke() {
            enableClicks(); // DebouncedClickListener.setClickAllowed(true)
            return Unit.INSTANCE;
        }

            public final void enableClicks() {
                DebouncedClickListener.setClickAllowed(true);
            }

            EnableClicksAction() {
                super(0);
            }
        }
