/*
 * Callable that TypefaceCache.observeTypeface hands to Single.fromCallable; it keeps the font id
 * and context and does the cached lookup only when call runs.
 */
package com.alrefen.shared.typeface;

import android.content.Context;
import android.graphics.Typeface;

import java.util.concurrent.Callable;

final class TypefaceLoader implements Callable<Typeface> {

    public final Typeface load() {
        return TypefaceCache.getTypeface(TypefaceCache.instance, this.fontResId, this.context);
    }

    TypefaceLoader(int fontResId, Context context) {
        this.fontResId = fontResId;
        this.context = context;
    }

    final int fontResId;
    final Context context;
	@Override
	public Typeface call() {
		return load();
	}
}
