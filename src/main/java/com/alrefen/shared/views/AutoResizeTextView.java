/*
 * Text view that picks the largest text size, between a minimum and the requested size, at which
 * its text fits the content area. Setters for text, size, typeface, caps and line limits record
 * their value and call refitText. refitText computes the content box, binary-searches sizes with
 * the measurer and applies the result in pixels through the superclass. The measurer lays the text
 * out on a copy of the paint and reports fit or no fit. Fitting runs only after construction has
 * finished and once the view has a positive content width.
 */
package com.alrefen.shared.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AutoResizeTextView extends AppCompatTextView {

    /**
     * The value is used as pixels with no unit conversion and is truncated to an int when fitting.
     */
    public final void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        refitText();
    }

    /**
     * Only the character before the break counts; nextCharacter is not read. An explicit line
     * break counts too.
     */
    public final boolean isWordBoundary(char character, char nextCharacter) {
        return character == ' ' || character == '-' || character == '\n';
    }

    /**
     * initialized is set last, so refitText calls the superclass constructor makes through the
     * overrides (text, size, typeface) return early before the fields below exist.
     */
    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.textBounds = new RectF();
        Resources resources = getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "resources");
        // The default minimum is 12sp in pixels; e.g. at a scaled density of 2 it is 24 px.
        this.minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0f, resources.getDisplayMetrics());
        // The upper bound starts as the size the superclass resolved from XML or the theme.
        this.textSize = getTextSize();
        // The field initializer ran after the superclass constructor applied any XML spacing,
        // which it may also set without calling setLineSpacing.
        this.lineSpacingMultiplier = getLineSpacingMultiplier();
        this.lineSpacingAdd = getLineSpacingExtra();
        // Trial sizes are set on this copy, so measuring never changes the paint that draws.
        this.textPaint = new TextPaint((Paint) getPaint());
        // maxLines has no field initializer, so a value set by the overrides while the superclass
        // applied XML attributes survives; zero means none was set, and it becomes the unset
        // marker -1.
        if (this.maxLines == 0) {
            this.maxLines = maxLinesUnset;
        }
        // One measurer per view; its bounds rectangle is reused by every measure call.
        this.measurer = new TextSizeMeasurer() {
            private final RectF bounds = new RectF();

            @Override
            @TargetApi(value = 16)
            public int measure(int textSize, RectF availableSpace) {
                String result;
                Intrinsics.checkParameterIsNotNull(availableSpace, "availableSpace");
                TextPaint paint = AutoResizeTextView.this.textPaint;
                if (paint == null) {
                    Intrinsics.throwNpe();
                }
                paint.setTextSize((float) textSize);
                // Measures the text as displayed, e.g. after an all-caps transformation, not the
                // raw text.
                TransformationMethod transformationMethod = AutoResizeTextView.this.getTransformationMethod();
                if (transformationMethod != null) {
                    result = transformationMethod.getTransformation(AutoResizeTextView.this.getText(), (View) AutoResizeTextView.this).toString();
                } else {
                    result = AutoResizeTextView.this.getText().toString();
                }
                // Single-line text is one line as tall as the font spacing and as wide as the
                // whole string's advance.
                if (AutoResizeTextView.this.maxLines == 1) {
                    RectF lineBounds = this.bounds;
                    TextPaint textPaint = AutoResizeTextView.this.textPaint;
                    if (textPaint == null) {
                        Intrinsics.throwNpe();
                    }
                    lineBounds.bottom = (float) textPaint.getFontSpacing();
                    RectF lineBounds2 = this.bounds;
                    TextPaint textPaint2 = AutoResizeTextView.this.textPaint;
                    if (textPaint2 == null) {
                        Intrinsics.throwNpe();
                    }
                    lineBounds2.right = textPaint2.measureText(result);
                } else {
                    StaticLayout layout;
                    // Both branches build a layout at the content width with the current spacing
                    // and font padding; the builder needs API 23.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        TextPaint layoutPaint = AutoResizeTextView.this.textPaint;
                        if (layoutPaint == null) {
                            Intrinsics.throwNpe();
                        }
                        StaticLayout.Builder builder = StaticLayout.Builder.obtain(result, 0, result.length(),
                                layoutPaint, AutoResizeTextView.this.measuredTextWidth);
                        layout = builder.setLineSpacing(AutoResizeTextView.this.lineSpacingAdd, AutoResizeTextView.this.lineSpacingMultiplier)
                                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(true).build();
                        Intrinsics.checkExpressionValueIsNotNull(layout, "StaticLayout.Builder.obt…tIncludePad(true).build()");
                    } else {
                        layout = new StaticLayout(result, AutoResizeTextView.this.textPaint, AutoResizeTextView.this.measuredTextWidth, Layout.Alignment.ALIGN_NORMAL, AutoResizeTextView.this.lineSpacingMultiplier, AutoResizeTextView.this.lineSpacingAdd, true);
                    }
                    // More lines than the limit means no fit at once; -1 disables this check.
                    if (AutoResizeTextView.this.maxLines != maxLinesUnset
                            && layout.getLineCount() > AutoResizeTextView.this.maxLines) {
                        return 1;
                    }
                    RectF layoutBounds = this.bounds;
                    layoutBounds.bottom = (float) layout.getHeight();
                    // Tracks the widest line; its width becomes the measured width.
                    int width = -1;
                    // A break inside a word counts as not fitting, so the size keeps shrinking
                    // until lines wrap at a space, hyphen or line break. The last line is skipped
                    // because its end is the text end, where charAt(index) would be out of range.
                    // index > 0 guards index - 1.
                    for (int i = 0; i < layout.getLineCount(); i++) {
                        int index = layout.getLineEnd(i);
                        if (i < layout.getLineCount() - 1 && index > 0 && !AutoResizeTextView.this.isWordBoundary(result.charAt(index - 1),
                                result.charAt(index))) {
                            return 1;
                        }
                        // The comparison uses float widths, but the stored width is the difference
                        // of the truncated ends.
                        if (width < layout.getLineRight(i) - layout.getLineLeft(i)) {
                            width = ((int) layout.getLineRight(i)) - ((int) layout.getLineLeft(i));
                        }
                    }
                    this.bounds.right = (float) width;
                }
                RectF measuredBounds = this.bounds;
                // Moving the measured box to the origin lines it up with textBounds, whose left
                // and top stay 0.
                measuredBounds.offsetTo(0.0f, 0.0f);
                // Containment includes equal edges, e.g. 180 by 100 fits 200 by 100; an empty
                // available box never contains anything, so a zero height makes every size fail.
                if (availableSpace.contains(this.bounds)) {
                    return -1;
                }
                return 1;
            }

        };
        this.initialized = true;
    }

    /**
     * Both changes alter text width, so the size is fitted again.
     */
    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        refitText();
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        refitText();
    }

    /**
     * Size given in sp, as the unitless TextView setter does.
     */
    @Override
    public void setTextSize(float size) {
        // Stores only the upper bound, converted from sp (unit 2) to pixels as for TextView; the
        // applied size comes from refitText.
        this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        refitText();
    }

    /**
     * Returns this view's own limit, -1 when no limit is set, not the superclass value.
     */
    @Override
    public int getMaxLines() {
        return this.maxLines;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        refitText();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        this.maxLines = 1;
        refitText();
    }

    /**
     * Turning single-line off removes the line limit.
     */
    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            this.maxLines = 1;
        } else {
            this.maxLines = maxLinesUnset;
        }
        refitText();
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        this.maxLines = lines;
        refitText();
    }

    /**
     * Example: unit dip, size 20, density 2 gives an upper bound of 40 px. With no context, the
     * system display metrics are used.
     */
    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;
        if (c == null) {
            r = Resources.getSystem();
            Intrinsics.checkExpressionValueIsNotNull(r, "Resources.getSystem()");
        } else {
            r = c.getResources();
            Intrinsics.checkExpressionValueIsNotNull(r, "c.resources");
        }
        this.textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        refitText();
    }

    /**
     * Does not refit; new spacing takes effect at the next refit.
     */
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        this.lineSpacingAdd = add;
        this.lineSpacingMultiplier = mult;
    }

    /**
     * Content box is the measured size minus compound paddings, which include any drawables. It
     * returns early before the first measure, when width is still 0.
     */
    private final void refitText() {
        int heightLimit;
        if (!this.initialized) {
            return;
        }
        int minTextSize = (int) this.minTextSize;
        int paddingBottom = getMeasuredHeight() - getCompoundPaddingBottom();
        heightLimit = paddingBottom - getCompoundPaddingTop();
        this.measuredTextWidth = (getMeasuredWidth() - getCompoundPaddingLeft()) - getCompoundPaddingRight();
        if (this.measuredTextWidth <= 0) {
            return;
        }
        // A fresh copy picks up typeface, caps and other paint changes made since the last fit.
        this.textPaint = new TextPaint((Paint) getPaint());
        this.textBounds.right = (float) this.measuredTextWidth;
        this.textBounds.bottom = (float) heightLimit;
        applyTextSize(minTextSize);
    }

    private final void applyTextSize(int minTextSize) {
        // Calls the superclass setter directly; the overridden one would overwrite the upper bound
        // and call refitText again. Sizes are pixels, so the unit is px.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) searchTextSize(minTextSize, (int) this.textSize,
                this.measurer, this.textBounds));
    }

    // Binary search for the largest text size that fits into the available space.
    private final int searchTextSize(int minSize, int maxSize, TextSizeMeasurer measurer, RectF availableSpace) {
        // Stays at the minimum if no size fits; if the minimum exceeds the upper bound, the loop
        // never runs and the minimum is returned.
        int lastBest = minSize;
        int low = minSize;
        // Example: min 12 and max 48 searches sizes 12 to 48.
        int high = maxSize;
        // Trace, min 12, max 48, sizes up to 40 fit: 30 fits (low 31), 39 fits (low 40), 44 fails
        // (high 43, best 43), 41 fails (high 40, best 40), 40 fits (best 40, low 41); the loop
        // ends and 40 is returned.
        while (low <= high) {
            // The unsigned shift halves the sum without a negative result on overflow.
            int middle = (low + high) >>> 1;
            int result = measurer.measure(middle, availableSpace);
            if (result < 0) {
                lastBest = low;
                low = middle + 1;
            } else if (result <= 0) {
                return middle;
            } else {
                // On failure the best guess falls to just below the tried size, never under the
                // minimum.
                high = middle - 1;
                lastBest = Math.max(high, minSize);
            }
        }
        return lastBest;
    }

    /**
     * Each text change refits; during construction the initialized check skips it.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        super.onTextChanged(text, start, before, after);
        refitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits only when the size really changes; the first layout with a nonzero width triggers
        // the first real fit.
        if (!(w == oldw && h == oldh)) {
            refitText();
        }
    }

	/**
	 * Bit 2 of mask replaces attrs with null and bit 4 replaces defStyle with the platform text
	 * view style attribute.
	 */
	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle, int mask, DefaultConstructorMarker marker) {
        this(context, (AttributeSet) (((mask & 2) != 0) ? null : attrs), (int) (((mask & 4) != 0)
                ? android.R.attr.textViewStyle : defStyle));
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        // Mask 4 keeps the given attrs and uses the default style.
        this(context, attrs, 0, 4, (DefaultConstructorMarker) null);
    }

    public AutoResizeTextView(Context context) {
        // Mask 6 uses null attrs and the default style.
        this(context, (AttributeSet) null, 0, 6, (DefaultConstructorMarker) null);
    }

    /**
     * Marks no line limit; the static block assigns the same -1 again.
     */
    private static int maxLinesUnset = -1;

    public static final int getUnsetMaxLines() {
        return maxLinesUnset;
    }

    public static final Companion Companion;

    static {
        maxLinesUnset = -1;
        Companion = new Companion(null);
        maxLinesUnset = -1;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

	/**
	 * Available space for the fit test; refitText sets right to the content width and bottom to
	 * the content height.
	 */
	private final RectF textBounds;
	private float lineSpacingAdd;
	private float lineSpacingMultiplier = 1.0f;
	private float minTextSize;
	private float textSize;
	private TextPaint textPaint;
	/**
	 * 1 selects the single-line measure path; -1 means no limit.
	 */
	private int maxLines;
	/**
	 * Content width from the last refit, used as the layout width when measuring.
	 */
	private int measuredTextWidth;
	private final TextSizeMeasurer measurer;
	private boolean initialized;

    /**
     * Static read access to the fitting state for code outside the class.
     */
    public static final TextPaint textPaintOf(AutoResizeTextView view) {
        return view.textPaint;
    }

    public static final int maxLinesOf(AutoResizeTextView view) {
        return view.maxLines;
    }

    public static final int widthOf(AutoResizeTextView view) {
        return view.measuredTextWidth;
    }

    public static final float lineSpacingAddOf(AutoResizeTextView view) {
        return view.lineSpacingAdd;
    }

    public static final float lineSpacingMultiplierOf(AutoResizeTextView view) {
        return view.lineSpacingMultiplier;
    }

    private interface TextSizeMeasurer {
        // Returns a negative value if the text fits at the given size, a positive one otherwise.
        int measure(int textSize, RectF availableSpace);
    }
}
