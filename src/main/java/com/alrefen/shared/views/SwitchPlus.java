/*
 * Switch whose label combines a title and an optional subtext into one styled text. Every setter
 * stores its value and calls updateText, which rebuilds the whole label from the current title,
 * subtext and colours and passes it to setText. The title is drawn at 16dp in titleTextColor. When
 * the subtext is non-empty, it follows on a new line at 13dp in subtextTextColor. The XML
 * constructors read the SwitchPlus styleable attributes through applyAttributes, while the
 * one-argument constructor leaves the label unset until a setter is called.
 */
package com.alrefen.shared.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.TypedArrayKt;

import com.alrefen.shared.R;
import com.alrefen.shared.toolbar.ResourcesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SwitchPlus extends SwitchCompat {
    /**
     * Companion has no members and exists only as this static instance.
     */
    public static final Companion Companion = new Companion(null);
    private CharSequence subtext;
    /**
     * The title starts empty so that updateText can build a label before any title is set.
     */
    private CharSequence title = (CharSequence) "";
    private int titleTextColor = Color.parseColor("#000000");
    private int subtextTextColor = Color.parseColor("#B3000000");

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public SwitchPlus(Context context) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public SwitchPlus(Context context, AttributeSet attributeSet) throws Throwable {
        super(context, attributeSet);
        Intrinsics.checkParameterIsNotNull(context, "context");
        applyAttributes(attributeSet, 0);
    }

    public SwitchPlus(Context context, AttributeSet attributeSet, int defStyleAttr) throws Throwable {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkParameterIsNotNull(context, "context");
        applyAttributes(attributeSet, defStyleAttr);
    }

    public final CharSequence getTitle() {
        return this.title;
    }

    public final void setTitle(CharSequence charSequence) {
        Intrinsics.checkParameterIsNotNull(charSequence, "value");
        this.title = charSequence;
        updateText();
    }

    public final CharSequence getSubtext() {
        return this.subtext;
    }

    public final void setSubtext(CharSequence charSequence) {
        // Null is allowed here, and updateText then shows the title alone.
        this.subtext = charSequence;
        updateText();
    }

    public final int getTitleTextColor() {
        return this.titleTextColor;
    }

    public final void setTitleTextColor(int color) {
        this.titleTextColor = color;
        updateText();
    }

    public final int getSubtextTextColor() {
        return this.subtextTextColor;
    }

    public final void setSubtextTextColor(int color) {
        this.subtextTextColor = color;
        updateText();
    }

    public final void setSubtextLinkable(boolean linkable) {
        // The movement method applies to the whole label, so with linkable true any link spans in
        // the title or the subtext become tappable.
        setMovementMethod(linkable ? LinkMovementMethod.getInstance() : ArrowKeyMovementMethod.getInstance());
    }

    @SuppressLint({"Recycle"})
    private final void applyAttributes(AttributeSet attributeSet, int defStyleAttr) throws Throwable {
        // defStyleAttr lets a theme attribute supply defaults, and 0 means there is no default
        // style resource.
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.SwitchPlus, defStyleAttr, 0);
        Intrinsics.checkExpressionValueIsNotNull((Object) typedArray, "context.obtainStyledAttr…tchPlus, defStyleAttr, 0)");
        // The title and the subtext are applied only when present; otherwise the empty title and
        // the null subtext stay.
        if (typedArray.hasValue(R.styleable.SwitchPlus_sp_title)) {
            setTitle(TypedArrayKt.getTextOrThrow(typedArray, R.styleable.SwitchPlus_sp_title));
        }
        if (typedArray.hasValue(R.styleable.SwitchPlus_sp_subtext)) {
            setSubtext(TypedArrayKt.getTextOrThrow(typedArray, R.styleable.SwitchPlus_sp_subtext));
        }
        // Colours fall back to the same defaults as the field initializers.
        setTitleTextColor(typedArray.getColor(R.styleable.SwitchPlus_sp_titleTextColor, Color.parseColor("#000000")));
        setSubtextTextColor(typedArray.getColor(R.styleable.SwitchPlus_sp_subtextTextColor, Color.parseColor("#B3000000")));
        setSubtextLinkable(typedArray.getBoolean(R.styleable.SwitchPlus_sp_isSubtextLinkable, false));
        // The array is recycled only after all values have been read, because it must not be read
        // afterwards.
        typedArray.recycle();
        Context context = getContext();
        Intrinsics.checkExpressionValueIsNotNull((Object) context, "context");
        // Puts 16dp of space between the text and the compound drawables, converted to pixels for
        // this context's density.
        setCompoundDrawablePadding(ResourcesKt.dpToPxInt(16.0f, context));
    }

    private final SpannableStringBuilder buildTitle(CharSequence charSequence) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(charSequence);
        // The spans cover the whole built text, and the colour is read at build time, so a colour
        // change shows only after the next updateText.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(this.titleTextColor), 0, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // true makes the size 16 density-independent pixels rather than raw pixels.
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(16, true), 0, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    private final SpannableStringBuilder buildSubtext(CharSequence charSequence) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(charSequence);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(this.subtextTextColor), 0, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(13, true), 0, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    private final void updateText() {
        CharSequence charSequence = this.subtext;
        // An empty subtext is treated like null, so no trailing newline is added.
        if (!(charSequence == null || charSequence.length() == 0)) {
            SpannableStringBuilder builder = buildTitle(this.title).append((CharSequence) "\n");
            CharSequence currentSubtext = this.subtext;
            if (currentSubtext == null) {
                Intrinsics.throwNpe();
            }
            // The result is the title, a newline and the subtext, each keeping its own colour and
            // size spans.
            super.setText((CharSequence) builder.append((CharSequence) buildSubtext(currentSubtext)));
        } else {
            super.setText((CharSequence) buildTitle(this.title));
        }
    }
}
