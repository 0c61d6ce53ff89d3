/*
 * View whose height follows its measured width divided by a target ratio. It draws a background,
 * either a center-cropped bitmap or a solid color, and then the whole foreground bitmap fitted,
 * scaled and centered without cropping. Setters act only when the value changes: a ratio change
 * requests layout, the others only redraw. Nothing is drawn until a foreground bitmap is set.
 */
package com.alrefen.shared.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import com.alrefen.shared.model.ImageSize;
import com.alrefen.shared.model.ImageSizeKt;
import com.alrefen.shared.image.BitmapProcessor;
import com.alrefen.shared.toolbar.ClampKt;

public final class NoCropImageView extends View {

    public final int getColor() {
        return this.color;
    }

    /**
     * The color is painted only when no background bitmap is set.
     */
    public final void setColor(int value) {
        if (this.color != value) {
            this.color = value;
            invalidate();
        }
    }

    public final Bitmap getBackgroundBitmap() {
        return this.backgroundBitmap;
    }

    public final void setBackgroundBitmap(Bitmap value) {
        // Null-tolerant comparison, so setting null clears the bitmap and redraws only if one was
        // set.
        if (!Intrinsics.areEqual(this.backgroundBitmap, value)) {
            this.backgroundBitmap = value;
            invalidate();
        }
    }

    public final Bitmap getForegroundBitmap() {
        return this.foregroundBitmap;
    }

    public final void setForegroundBitmap(Bitmap value) {
        if (!Intrinsics.areEqual(this.foregroundBitmap, value)) {
            this.foregroundBitmap = value;
            invalidate();
        }
    }

    public final double getTargetRatio() {
        return this.targetRatio;
    }

    public final void setTargetRatio(double value) {
        // The width-to-height ratio is kept between 0.8 and about 1.78; layout is requested
        // because the ratio sets the measured height.
        double clamped = ClampKt.clamp(value, Double.valueOf(0.8), Double.valueOf(1.7777777777777777));
        if (this.targetRatio != clamped) {
            this.targetRatio = clamped;
            requestLayout();
        }
    }

    public final double getScale() {
        return this.scale;
    }

    public final void setScale(double value) {
        // The foreground is kept between half size and full size; only a redraw is needed, since
        // layout does not change.
        double clamped = ClampKt.clamp(value, Double.valueOf(0.5), Double.valueOf(1.0));
        if (this.scale != clamped) {
            this.scale = clamped;
            invalidate();
        }
    }

    public NoCropImageView(Context context) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public NoCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public NoCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int inset;
        super.onDraw(canvas);
        // Without a foreground, not even the background color is drawn.
        if (this.foregroundBitmap == null) {
            return;
        }
        if (canvas != null) {
            if (this.backgroundBitmap != null) {
                try {
                    Bitmap bitmap = this.backgroundBitmap;
                    if (bitmap == null) {
                        Intrinsics.throwNpe();
                    }
                    // If the background fails, the error is logged and drawing goes on with the
                    // foreground.
                    BitmapProcessor.INSTANCE.drawCenterCrop(bitmap, getHeight(), getWidth(), canvas);
                } catch (Exception e) {
                    timber.log.Timber.e((Throwable) e);
                }
            } else {
                canvas.drawColor(this.color);
            }
            Bitmap foreground = this.foregroundBitmap;
            if (foreground == null) {
                return;
            }
            // Fit the foreground to the view's ratio, scale it and center it.
            ImageSize size = ImageSizeKt.multiply(ImageSizeKt.adjustToRatioInverse(this.dimensions,
                    ((double) foreground.getWidth()) / ((double) foreground.getHeight())), this.scale);
            Rect rect = this.cropRect;
            // Equal insets on both sides center the image; e.g. a 400 px wide view and a 300 px
            // wide image give an inset of 50 and a left to right span of 50 to 350. A larger image
            // gives a negative inset and reaches past the view.
            inset = MathKt.roundToInt((getWidth() - size.getWidth()) / 2.0f);
            rect.left = inset;
            rect.right = getWidth() - inset;
            inset = MathKt.roundToInt((getHeight() - size.getHeight()) / 2.0f);
            rect.top = inset;
            rect.bottom = getHeight() - inset;
            try {
                // A null source rectangle draws the whole bitmap, stretched to fill cropRect.
                canvas.drawBitmap(foreground, null, this.cropRect, null);
            } catch (Exception e) {
                timber.log.Timber.e(e);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is overridden; e.g. a width of 720 with ratio 1.6 gives a height of 450.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = (int) (((double) width) / this.targetRatio);
        // The stored size is what onDraw fits the foreground against.
        this.dimensions.setWidth(width);
        this.dimensions.setHeight(height);
        setMeasuredDimension(width, height);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Companion Companion = new Companion(null);

	/**
	 * Background color used when there is no background bitmap.
	 */
	private int color = Color.WHITE;
	private Bitmap backgroundBitmap;
	private Bitmap foregroundBitmap;
	private double targetRatio = 1.0;
	private double scale = 1.0;
	/**
	 * Reused on every draw for the foreground's target rectangle.
	 */
	private final Rect cropRect = new Rect();
	private final ImageSize dimensions = new ImageSize(0, 0);
}
