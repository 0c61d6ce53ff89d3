/*
 * Stands in for the crop library's HorizontalProgressWheelView: a strip of tick lines the user
 * drags sideways like a wheel; each move is reported (in pixels) to a ScrollingListener.
 */
package com.yalantis.ucrop.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.yalantis.ucrop.R;

public class HorizontalProgressWheelView extends View {

    /** Told when a drag starts, each move (delta and total in pixels) and when it ends. */
    public interface ScrollingListener {

        void onScrollStart();

        void onScroll(float delta, float totalDistance);

        void onScrollEnd();
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint middleLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int lineWidth;
    private final int lineHeight;
    private final int lineSpacing;
    private ScrollingListener scrollingListener;
    private float lastTouchedX;
    private float totalScrollDistance;
    private boolean scrolling;

    public HorizontalProgressWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalProgressWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lineWidth = getResources().getDimensionPixelSize(R.dimen.ucrop_width_horizontal_wheel_progress_line);
        lineHeight = getResources().getDimensionPixelSize(R.dimen.ucrop_height_horizontal_wheel_progress_line);
        lineSpacing = getResources().getDimensionPixelSize(R.dimen.ucrop_margin_horizontal_wheel_progress_line);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(getResources().getColor(R.color.ucrop_color_progress_wheel_line));
        middleLinePaint.setStyle(Paint.Style.STROKE);
        middleLinePaint.setStrokeWidth(lineWidth * 2);
        middleLinePaint.setColor(getResources().getColor(R.color.ucrop_color_widget_active));
    }

    public void setScrollingListener(ScrollingListener scrollingListener) {
        this.scrollingListener = scrollingListener;
    }

    public void setMiddleLineColor(int middleLineColor) {
        middleLinePaint.setColor(middleLineColor);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchedX = event.getX();
                scrolling = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                // Here onScrollStart fires on touch-down, even if the finger never moves. In the
                // library it fires on the first move that has a nonzero distance.
                if (scrollingListener != null) {
                    scrollingListener.onScrollStart();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float delta = event.getX() - lastTouchedX;
                if (scrolling && delta != 0) {
                    lastTouchedX = event.getX();
                    totalScrollDistance += delta;
                    invalidate();
                    if (scrollingListener != null) {
                        scrollingListener.onScroll(delta, totalScrollDistance);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    if (scrollingListener != null) {
                        scrollingListener.onScrollEnd();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int step = lineWidth + lineSpacing;
        if (step <= 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        float shift = totalScrollDistance % step;
        if (shift < 0) {
            shift += step;
        }
        for (float x = getPaddingLeft() + shift; x < getWidth() - getPaddingRight(); x += step) {
            float fade = 1f - Math.abs(x - getWidth() / 2f) / (getWidth() / 2f);
            linePaint.setAlpha((int) (255 * Math.max(0.2f, fade)));
            canvas.drawLine(x, centerY - lineHeight / 4f, x, centerY + lineHeight / 4f, linePaint);
        }
        canvas.drawLine(getWidth() / 2f, centerY - lineHeight / 2f, getWidth() / 2f, centerY + lineHeight / 2f, middleLinePaint);
    }
}
