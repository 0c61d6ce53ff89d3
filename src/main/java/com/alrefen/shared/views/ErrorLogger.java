/*
 * Shared RxJava error consumer that logs each Throwable it receives through Timber at error level
 * and rethrows nothing.
 */
package com.alrefen.shared.views;

import timber.log.Timber;

import io.reactivex.functions.Consumer;

final class ErrorLogger<T> implements Consumer {
    public static final ErrorLogger INSTANCE = new ErrorLogger();

    ErrorLogger() {
    }

    @Override
    public void accept(Object o) {
        logError((Throwable) o);
    }

    public final void logError(Throwable th) {
        Timber.e(th);
    }
}
