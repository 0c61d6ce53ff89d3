/*
 * Stands in for the crop library's TransformImageView: an ImageView that loads its picture from a
 * Uri (sampled, upright by EXIF) off the main thread and shows it through a matrix that can be
 * scaled, rotated and moved, telling a TransformImageListener about each change.
 */
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.yalantis.ucrop.callback.BitmapLoadCallback;
import com.yalantis.ucrop.task.BitmapLoadTask;
import com.yalantis.ucrop.util.BitmapLoadUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class TransformImageView extends ImageView {

    /** The picture's corners (x, y pairs) and centre on screen, kept in step with the matrix. */
    protected final float[] currentImageCorners = new float[8];
    protected final float[] currentImageCenter = new float[2];
    protected final Matrix currentImageMatrix = new Matrix();
    protected int thisWidth;
    protected int thisHeight;
    protected TransformImageListener transformImageListener;

    private final float[] initialImageCorners = new float[8];
    private final float[] initialImageCenter = new float[2];
    private final float[] matrixValues = new float[9];

    protected boolean bitmapDecoded = false;
    protected boolean bitmapLaidOut = false;

    private int maxBitmapSize = 0;
    private Uri imageInputUri;
    private Uri imageOutputUri;
    private BitmapLoadCallback bitmapLoadCallback;
    private Disposable loadDisposable;

    /** What the view tells about loading its picture and about each rotation and scale. */
    public interface TransformImageListener {

        void onLoadComplete();

        void onLoadFailure(Throwable e);

        void onRotate(float currentAngle);

        void onScale(float currentScale);
    }

    public TransformImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransformImageListener(TransformImageListener transformImageListener) {
        this.transformImageListener = transformImageListener;
    }

    public void setBitmapLoadCallback(BitmapLoadCallback bitmapLoadCallback) {
        this.bitmapLoadCallback = bitmapLoadCallback;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Other scale types are dropped silently here; the library's TransformImageView logs a
        // warning for them before ignoring them.
        if (scaleType == ScaleType.MATRIX) {
            super.setScaleType(scaleType);
        }
    }

    /** The longest side decoded; 0 or less means the screen's size (BitmapLoadUtils). */
    public void setMaxBitmapSize(int maxBitmapSize) {
        this.maxBitmapSize = maxBitmapSize;
    }

    public int getMaxBitmapSize() {
        if (maxBitmapSize <= 0) {
            maxBitmapSize = BitmapLoadUtils.calculateMaxBitmapSize(getContext());
        }
        return maxBitmapSize;
    }

    /**
     * Loads the picture at imageUri off the main thread; the listener's onLoadComplete follows
     * once it is laid out, onLoadFailure if it can't be decoded. outputUri is where a crop goes.
     */
    public void setImageUri(Uri imageUri, Uri outputUri) throws Exception {
        if (imageUri == null) {
            throw new NullPointerException("Input Uri cannot be null");
        }
        imageInputUri = imageUri;
        imageOutputUri = outputUri;
        int maxSize = getMaxBitmapSize();
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        // The library starts a background BitmapLoadTask for this load. Here an RxJava Single on
        // the io scheduler does it, and a later call or detaching from the window disposes the
        // load still pending.
        loadDisposable = BitmapLoadUtils.decodeBitmapSingle(getContext(), imageUri, outputUri, maxSize, maxSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBitmapLoaded, this::onBitmapFailed);
    }

    private void onBitmapLoaded(BitmapLoadTask.BitmapWorkerResult result) {
        bitmapDecoded = true;
        bitmapLaidOut = false;
        setImageBitmap(result.getBitmap());
        if (bitmapLoadCallback != null) {
            bitmapLoadCallback.onBitmapLoaded(result.getBitmap(), result.getExifInfo(), result.getImageInputPath(),
                    result.getImageOutputPath());
        }
        if (thisWidth > 0 && thisHeight > 0) {
            onImageLaidOut();
        } else {
            requestLayout();
        }
    }

    private void onBitmapFailed(Throwable throwable) {
        if (bitmapLoadCallback != null) {
            bitmapLoadCallback.onFailure(throwable);
        }
        if (transformImageListener != null) {
            transformImageListener.onLoadFailure(throwable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        super.onDetachedFromWindow();
    }

    public Uri getImageInputUri() {
        return imageInputUri;
    }

    public Uri getImageOutputUri() {
        return imageOutputUri;
    }

    /** How many screen pixels one picture pixel covers. */
    public float getCurrentScale() {
        return getMatrixScale(currentImageMatrix);
    }

    /** The clockwise rotation in degrees, -180..180. */
    public float getCurrentAngle() {
        return getMatrixAngle(currentImageMatrix);
    }

    public float getMatrixScale(Matrix matrix) {
        matrix.getValues(matrixValues);
        return (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
    }

    public float getMatrixAngle(Matrix matrix) {
        matrix.getValues(matrixValues);
        return (float) Math.toDegrees(Math.atan2(matrixValues[Matrix.MSKEW_Y], matrixValues[Matrix.MSCALE_X]));
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        if (matrix != currentImageMatrix) {
            currentImageMatrix.set(matrix);
        }
        updateCurrentImagePoints();
    }

    /** Scales by deltaScale around (px, py). */
    public void postScale(float deltaScale, float px, float py) {
        if (deltaScale != 0) {
            currentImageMatrix.postScale(deltaScale, deltaScale, px, py);
            setImageMatrix(currentImageMatrix);
            if (transformImageListener != null) {
                transformImageListener.onScale(getCurrentScale());
            }
        }
    }

    /** Rotates clockwise by deltaAngle degrees around (px, py). */
    public void postRotate(float deltaAngle, float px, float py) {
        if (deltaAngle != 0) {
            currentImageMatrix.postRotate(deltaAngle, px, py);
            setImageMatrix(currentImageMatrix);
            if (transformImageListener != null) {
                transformImageListener.onRotate(getCurrentAngle());
            }
        }
    }

    public void postTranslate(float deltaX, float deltaY) {
        if (deltaX != 0 || deltaY != 0) {
            currentImageMatrix.postTranslate(deltaX, deltaY);
            setImageMatrix(currentImageMatrix);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth() - getPaddingRight() - getPaddingLeft();
        int height = getHeight() - getPaddingBottom() - getPaddingTop();
        boolean resized = width != thisWidth || height != thisHeight;
        thisWidth = width;
        thisHeight = height;
        // A new size places the picture again; so does a picture decoded before the first layout.
        if (bitmapDecoded && width > 0 && height > 0 && (resized || !bitmapLaidOut)) {
            onImageLaidOut();
        }
    }

    /**
     * The picture and the view both have their sizes: the picture's own corners are noted and the
     * listener told. Subclasses place the picture first.
     */
    protected void onImageLaidOut() {
        if (getDrawable() == null) {
            return;
        }
        float w = getDrawable().getIntrinsicWidth();
        float h = getDrawable().getIntrinsicHeight();
        RectF initialImageRect = new RectF(0, 0, w, h);
        initialImageCorners[0] = initialImageRect.left;
        initialImageCorners[1] = initialImageRect.top;
        initialImageCorners[2] = initialImageRect.right;
        initialImageCorners[3] = initialImageRect.top;
        initialImageCorners[4] = initialImageRect.right;
        initialImageCorners[5] = initialImageRect.bottom;
        initialImageCorners[6] = initialImageRect.left;
        initialImageCorners[7] = initialImageRect.bottom;
        initialImageCenter[0] = initialImageRect.centerX();
        initialImageCenter[1] = initialImageRect.centerY();
        bitmapLaidOut = true;
        updateCurrentImagePoints();
        if (transformImageListener != null) {
            transformImageListener.onLoadComplete();
        }
    }

    private void updateCurrentImagePoints() {
        currentImageMatrix.mapPoints(currentImageCorners, initialImageCorners);
        currentImageMatrix.mapPoints(currentImageCenter, initialImageCenter);
    }
}
