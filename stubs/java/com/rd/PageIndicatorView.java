// Stand-in for the PageIndicatorView library's view (not served): a row of `count` dots with the
// selected one drawn full size and opaque, the others dimmed and scaled by scaleFactor. It follows
// the page callbacks its owner forwards (onPageScrolled / onPageSelected), or those of the
// ViewPager that the layout names in app:piv_viewPager.
package com.rd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View {

    private static final int SELECTED_COLOR = 0xFFFFFFFF;
    private static final int UNSELECTED_COLOR = 0x66FFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private final float radius = 4 * density;
    private float dotPadding = 8 * density;
    private float scaleFactor = 1f;
    private int count;
    private int selection;
    private int viewPagerId = View.NO_ID;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PageIndicatorView);
        viewPagerId = array.getResourceId(R.styleable.PageIndicatorView_piv_viewPager, View.NO_ID);
        array.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View view = viewPagerId == View.NO_ID ? null : getRootView().findViewById(viewPagerId);
        if (view instanceof ViewPager) {
            ((ViewPager) view).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    PageIndicatorView.this.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }

                @Override
                public void onPageSelected(int position) {
                    PageIndicatorView.this.onPageSelected(position);
                }
            });
        }
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        selection = Math.min(selection, Math.max(0, this.count - 1));
        requestLayout();
        invalidate();
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        invalidate();
    }

    /** The space between two dots, in dp. */
    public void setPadding(int paddingDp) {
        dotPadding = paddingDp * density;
        requestLayout();
        invalidate();
    }

    /** The nearest page to the scroll position is marked while scrolling. */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        select(Math.round(position + positionOffset));
    }

    public void onPageSelected(int position) {
        select(position);
    }

    public void onPageScrollStateChanged(int state) {
    }

    private void select(int position) {
        int page = Math.max(0, Math.min(position, count - 1));
        if (page != selection) {
            selection = page;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dots = count * 2 * radius + Math.max(0, count - 1) * dotPadding;
        int width = (int) Math.ceil(dots) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dots = count * 2 * radius + Math.max(0, count - 1) * dotPadding;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - dots) / 2 + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            boolean selected = i == selection;
            paint.setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
            canvas.drawCircle(x, y, selected ? radius : radius * scaleFactor, paint);
            x += 2 * radius + dotPadding;
        }
    }
}
