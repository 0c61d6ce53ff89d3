/*
 * Loads fonts by resource id and keeps each in a process-wide table, so later requests reuse the
 * same Typeface. Every lookup takes one lock on that table. observeTypeface wraps the lookup in a
 * Single that loads only when subscribed, on whatever thread runs the subscription.
 */
package com.alrefen.shared.typeface;

import io.reactivex.Single;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import kotlin.jvm.internal.Intrinsics;

import java.util.Hashtable;
import java.util.concurrent.Callable;

public final class TypefaceCache {

    public static final TypefaceCache instance = new TypefaceCache();

    private static final Hashtable<Integer, Typeface> cache = new Hashtable<>();

    private TypefaceCache() {
    }

    /**
     * Static entry that TypefaceLoader uses to reach the private lookup.
     */
    public static final Typeface getTypeface(TypefaceCache typefaceCache, int fontResId, Context context) {
        return typefaceCache.loadTypeface(fontResId, context);
    }

    private final Typeface loadTypeface(int fontResId, Context context) {
        Typeface typeface;
        // Holding the lock across the check and the insert stops two threads loading the same font
        // at once.
        synchronized (cache) {
            if (!cache.containsKey(fontResId)) {
                cache.put(fontResId, ResourcesCompat.getFont(context, fontResId));
            }
            typeface = cache.get(fontResId);
        }
        return typeface;
    }

    public final Single<Typeface> observeTypeface(int fontResId, Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Single<Typeface> single = Single.fromCallable((Callable<? extends Typeface>) new TypefaceLoader(fontResId, context));
        Intrinsics.checkExpressionValueIsNotNull(single, "Single.fromCallable { ge…ace(fontResId, context) }");
        return single;
    }
}
