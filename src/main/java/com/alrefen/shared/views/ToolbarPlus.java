/*
 * Toolbar that can draw its title in a custom typeface. A font resource id, taken from the
 * titleFont attribute or from setTypefaceResId, is loaded on the io scheduler and delivered on the
 * main thread to setTypeface. setTypeface stores a TypefaceSpan and reapplies the current title.
 * Both setTitle overloads wrap the title in that span whenever one is set. Pending loads are
 * tracked in disposables and cancelled when the view is detached.
 */
package com.alrefen.shared.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

import com.alrefen.shared.R;
import com.alrefen.shared.span.TypefaceSpanKt;
import com.alrefen.shared.typeface.TypefaceRxKt;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import kotlin.jvm.internal.Intrinsics;

public final class ToolbarPlus extends Toolbar {
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Null until a typeface is applied; while it is null, titles are set unstyled.
     */
    private TypefaceSpan titleSpan;

    public ToolbarPlus(Context context) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public ToolbarPlus(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkParameterIsNotNull(context, "context");
        setAttrs(attributeSet);
    }

    public ToolbarPlus(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkParameterIsNotNull(context, "context");
        setAttrs(attributeSet);
    }

    @SuppressLint({"Recycle"})
    private final void setAttrs(AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.ToolbarPlus);
            Intrinsics.checkExpressionValueIsNotNull((Object) typedArray, "context.obtainStyledAttr… R.styleable.ToolbarPlus)");
            // -1 marks an absent attribute, since getResourceId returns the default in that case.
            int resourceId = typedArray.getResourceId(R.styleable.ToolbarPlus_titleFont, -1);
            if (resourceId != -1) {
                setTypefaceResId(resourceId);
            }
            typedArray.recycle();
        }
    }

    public final void setTypefaceResId(int fontResId) {
        // Skipped when isInEditMode is true, so the IDE layout preview shows the default font.
        if (!isInEditMode()) {
            CompositeDisposable disposables = this.disposables;
            Context context = getContext();
            Intrinsics.checkExpressionValueIsNotNull((Object) context, "context");
            // Load failures go to ErrorLogger, and the current typeface stays unchanged.
            disposables.add(TypefaceRxKt.typefaceSingle(context, fontResId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
                @Override
                public void accept(Object o) {
                    applyTypeface((Typeface) o);
                }

                public final void applyTypeface(Typeface typeface) {
                    ToolbarPlus.this.setTypeface(typeface);
                }
            }, ErrorLogger.INSTANCE));
        }
    }

    public final Typeface getTypeface() {
        TypefaceSpan typefaceSpan = this.titleSpan;
        if (typefaceSpan != null) {
            return typefaceSpan.getTypeface();
        }
        return null;
    }

    public final void setTypeface(Typeface typeface) {
        // A null typeface removes the span, so later titles are set plain.
        this.titleSpan = typeface != null ? TypefaceSpanKt.createTypefaceSpan(typeface) : null;
        CharSequence title = getTitle();
        // Reapplying the current title makes the new span take effect at once; an empty or null
        // title is left as it is.
        if (!(title == null || title.length() == 0)) {
            setTitle(title);
        }
    }

    @Override // androidx.appcompat.widget.Toolbar
    public void setTitle(int resId) {
        // Routes resource titles through the CharSequence overload so they get the span too.
        setTitle(getContext().getText(resId));
    }

    @Override // androidx.appcompat.widget.Toolbar
    public void setTitle(CharSequence charSequence) {
        if (this.titleSpan == null || charSequence == null) {
            super.setTitle(charSequence);
            return;
        }
        SpannableString spannableString = new SpannableString(charSequence);
        // Each call builds a fresh SpannableString and applies the span over the full title
        // length.
        spannableString.setSpan(this.titleSpan, 0, charSequence.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        super.setTitle((CharSequence) spannableString);
    }

    @Override
    protected void onDetachedFromWindow() {
        // clear disposes the pending loads but keeps the composite usable, so a typeface requested
        // after reattaching is still tracked.
        this.disposables.clear();
        super.onDetachedFromWindow();
    }
}
