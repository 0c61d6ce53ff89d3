package com.alrefen.shared.toolbar;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public final class DisposableKt {
    /**
     * Adds this disposable to {@code compositeDisposable} and returns it.
     */
    public static final Disposable addTo(Disposable disposable, CompositeDisposable compositeDisposable) {
        compositeDisposable.add(disposable);
        // Returns the same instance so calls can chain after registration.
        return disposable;
    }
}
