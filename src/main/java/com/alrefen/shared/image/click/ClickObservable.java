/*
 * Turns clicks on one view into an RxJava stream of Unit values, filtered through the shared
 * debouncing of DebouncedClickListener. Subscribing must happen on the main thread; otherwise the
 * observer gets an empty disposable followed by an error. On the main thread, a
 * ClickObserverListener serves both as the subscription's disposable and as the click callback,
 * and disposing it removes the view's click listener.
 */
package com.alrefen.shared.image.click;

import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class ClickObservable extends Observable<Unit> {
    private final View view;

    /**
     * The debounce interval in milliseconds; when it is null, setDebouncedClickListener falls back
     * to 200.
     */
    private final Long debounce;

    @Override
    protected void subscribeActual(Observer<? super Unit> observer) {
        Intrinsics.checkParameterIsNotNull(observer, "observer");
        if (this.checkMainThread(observer)) {
            ClickObservable.ClickObserverListener onClickListener = new ClickObservable.ClickObserverListener(this.view, observer);
            // onSubscribe runs before the listener is installed, so the observer already holds the
            // disposable when the first click arrives.
            observer.onSubscribe((Disposable)onClickListener);
            // This replaces any click listener already on the view, so a later subscription on the
            // same view takes the clicks away from an earlier one.
            ViewClickKt.setDebouncedClickListener(this.view, this.debounce, (OnClickListener)onClickListener);
        }
    }

    private boolean checkMainThread(Observer<?> observer) {
        boolean onMainThread = false;
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            // Per the Observer contract, a disposable must be delivered before onError, even on
            // this failure path.
            observer.onSubscribe(Disposables.empty());
            StringBuilder builder = new StringBuilder();
            Thread currentThread = Thread.currentThread();
            Intrinsics.checkExpressionValueIsNotNull(currentThread, "Thread.currentThread()");
            String message = builder.append("Expected to be called on the main thread but was " + currentThread.getName()).toString();
            observer.onError((Throwable)(new IllegalArgumentException(message)));
        }
        else {
            onMainThread = true;
        }

        return onMainThread;
    }

    public ClickObservable(View view, Long debounce) {
        super();
        Intrinsics.checkParameterIsNotNull(view, "view");
        this.view = view;
        this.debounce = debounce;
    }

    private static final class ClickObserverListener extends MainThreadDisposable implements OnClickListener {
        private final View view;
        private final Observer<? super Unit> observer;

        @Override
        protected void onDispose() {
            // MainThreadDisposable runs this on the main thread; it clears the view's click
            // listener entirely.
            this.view.setOnClickListener((OnClickListener)null);
        }

        public void onClick(View v) {
            Intrinsics.checkParameterIsNotNull(v, "v");
            // Clicks already queued when the subscription was disposed are dropped here.
            if (!this.isDisposed()) {
                this.observer.onNext(Unit.INSTANCE);
            }

        }

        public ClickObserverListener(View view, Observer<? super Unit> observer) {
            super();
            Intrinsics.checkParameterIsNotNull(view, "view");
            Intrinsics.checkParameterIsNotNull(observer, "observer");
            this.view = view;
            this.observer = observer;
        }
    }
}
