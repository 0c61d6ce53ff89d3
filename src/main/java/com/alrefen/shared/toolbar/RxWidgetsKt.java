/*
 * Connects CompoundButton and TextView state to RxJava streams through RxBinding;
 * checkedStateWithInitial writes an initial value into the button, then streams later toggles.
 */
package com.alrefen.shared.toolbar;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxCompoundButton;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public final class RxWidgetsKt {
    /**
     * Subscription is not immediately reported
     */
    public static final Observable<Boolean> checkedChangesNoInitial(CompoundButton compoundButton) {
        // skipInitialValue drops the current state that RxBinding emits on subscribe, so only
        // later toggles come through.
        Observable<Boolean> changes = RxCompoundButton.checkedChanges(compoundButton).skipInitialValue();
        return changes;
    }

    /**
     * @param initialValueSingle Value that should be set as initial widget state and reported as
     * initial into the stream.
     */
    public static final Observable<Boolean> checkedStateWithInitial(CompoundButton compoundButton, Single<Boolean> initialValueSingle) {
        // The Single's value is set on the button on the main thread. ignoreElement discards that
        // value, and andThen subscribes to changes only afterwards, so the programmatic set is not
        // itself emitted. An error from the Single ends the stream before any subscription to
        // changes.
        Observable<Boolean> changes = initialValueSingle.observeOn(AndroidSchedulers.mainThread()).doOnSuccess(checkedConsumer(compoundButton)).ignoreElement().andThen(checkedChangesNoInitial(compoundButton));
        return changes;
    }

    public static final Consumer<? super Boolean> checkedConsumer(CompoundButton compoundButton) {
        Consumer<? super Boolean> consumer = RxCompoundButton.checked(compoundButton);
        return consumer;
    }

    public static final Consumer<? super CharSequence> textConsumer(TextView textView) {
        Consumer<? super CharSequence> consumer = RxTextView.text(textView);
        return consumer;
    }
}
