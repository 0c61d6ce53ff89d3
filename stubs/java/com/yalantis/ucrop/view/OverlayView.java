/*
 * Stands in for the crop library's OverlayView: drawn over the picture, it dims what lies outside
 * the crop rectangle (or outside its inscribed circle), draws the crop frame and the grid's inner
 * lines (rows / columns set by the callers). The crop rectangle comes from the crop view through
 * UCropView.
 */
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.yalantis.ucrop.R;

/**
 * Unlike the crop library's OverlayView, which works out the crop rectangle itself from a target
 * aspect ratio and, in freestyle mode, lets the user drag its edges and corners, this view has no
 * touch handling and only draws the rectangle it is given.
 */
public class OverlayView extends View {

    private final RectF cropViewRect = new RectF();
    private final Path dimmedPath = new Path();
    private final Paint dimmedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cropFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cropGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean circleDimmedLayer = false;
    private boolean showCropFrame = true;
    private boolean showCropGrid = true;
    private int cropGridRowCount = 2;
    private int cropGridColumnCount = 2;

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dimmedPaint.setStyle(Paint.Style.FILL);
        dimmedPaint.setColor(getResources().getColor(R.color.ucrop_color_default_dimmed));
        dimmedPath.setFillType(Path.FillType.EVEN_ODD);
        cropFramePaint.setStyle(Paint.Style.STROKE);
        cropFramePaint.setColor(getResources().getColor(R.color.ucrop_color_default_crop_frame));
        cropFramePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width));
        cropGridPaint.setStyle(Paint.Style.STROKE);
        cropGridPaint.setColor(getResources().getColor(R.color.ucrop_color_default_crop_grid));
        cropGridPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_grid_stoke_width));
    }

    /** The crop rectangle in this view's coordinates. */
    public void setCropViewRect(RectF rect) {
        cropViewRect.set(rect);
        invalidate();
    }

    /**
     * Kept for the callers; the crop frame follows the target aspect ratio, it is not dragged.
     */
    public void setFreestyleCropEnabled(boolean freestyleCropEnabled) {
    }

    public void setDimmedColor(int dimmedColor) {
        dimmedPaint.setColor(dimmedColor);
        invalidate();
    }

    public void setCircleDimmedLayer(boolean circleDimmedLayer) {
        this.circleDimmedLayer = circleDimmedLayer;
        invalidate();
    }

    public void setShowCropFrame(boolean showCropFrame) {
        this.showCropFrame = showCropFrame;
        invalidate();
    }

    public void setCropFrameColor(int color) {
        cropFramePaint.setColor(color);
        invalidate();
    }

    public void setCropFrameStrokeWidth(int width) {
        cropFramePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setShowCropGrid(boolean showCropGrid) {
        this.showCropGrid = showCropGrid;
        invalidate();
    }

    /** Inner horizontal grid lines (one fewer than the rows of cells). */
    public void setCropGridRowCount(int cropGridRowCount) {
        this.cropGridRowCount = cropGridRowCount;
        invalidate();
    }

    /** Inner vertical grid lines (one fewer than the columns of cells). */
    public void setCropGridColumnCount(int cropGridColumnCount) {
        this.cropGridColumnCount = cropGridColumnCount;
        invalidate();
    }

    public int getCropGridColumnCount() {
        return cropGridColumnCount;
    }

    public void setCropGridColor(int color) {
        cropGridPaint.setColor(color);
        invalidate();
    }

    public void setCropGridStrokeWidth(int width) {
        cropGridPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropViewRect.isEmpty()) {
            return;
        }
        dimmedPath.reset();
        dimmedPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (circleDimmedLayer) {
            float radius = Math.min(cropViewRect.width(), cropViewRect.height()) / 2f;
            dimmedPath.addCircle(cropViewRect.centerX(), cropViewRect.centerY(), radius, Path.Direction.CW);
        } else {
            dimmedPath.addRect(cropViewRect, Path.Direction.CW);
        }
        canvas.drawPath(dimmedPath, dimmedPaint);

        if (showCropGrid) {
            for (int i = 1; i <= cropGridRowCount; i++) {
                float y = cropViewRect.top + cropViewRect.height() * i / (cropGridRowCount + 1);
                canvas.drawLine(cropViewRect.left, y, cropViewRect.right, y, cropGridPaint);
            }
            for (int i = 1; i <= cropGridColumnCount; i++) {
                float x = cropViewRect.left + cropViewRect.width() * i / (cropGridColumnCount + 1);
                canvas.drawLine(x, cropViewRect.top, x, cropViewRect.bottom, cropGridPaint);
            }
        }
        if (showCropFrame) {
            canvas.drawRect(cropViewRect, cropFramePaint);
        }
    }
}
