/*
 * Stands in for the crop library's GestureCropImageView: the picture under the crop frame. It
 * keeps a crop rectangle of the target aspect ratio centred in the view, lets the user pan, pinch
 * to zoom and twist to rotate (each gesture can be switched off), brings the picture back over the
 * whole crop rectangle (setImageToWrapCropBounds), and crops: the crop rectangle is mapped through
 * the inverse image matrix onto the input picture, decoded again at up to full size, cut out
 * (Bitmap.createBitmap when not rotated, drawn through the matrix when rotated) and written to the
 * output Uri in the given format and quality.
 */
package com.yalantis.ucrop.view;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.yalantis.ucrop.R;
import com.yalantis.ucrop.task.BitmapCropResult;
import com.yalantis.ucrop.util.BitmapLoadUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;

import io.reactivex.Single;

public class GestureCropImageView extends TransformImageView {

    /** A crop decodes the input at most this many pixels large (sampled by powers of two). */
    private static final int MAX_CROP_DECODE_PIXELS = 16 * 1024 * 1024;
    private static final long FRAME_DELAY_MS = 16;

    /** Told where the crop rectangle is each time it changes (UCropView hands it to the overlay). */
    public interface CropBoundsChangeListener {
        void onCropRectUpdated(RectF cropRect);
    }

    private final RectF cropRect = new RectF();
    private final int cropFramePadding;
    private float targetAspectRatio = 0f;
    private float maxScaleMultiplier = 10f;
    private float minScale = 1f;
    private float maxScale = 10f;
    private int maxResultImageSizeX = 0;
    private int maxResultImageSizeY = 0;
    private long imageToWrapCropBoundsAnimDuration = 500;
    private boolean scaleEnabled = true;
    private boolean rotateEnabled = true;
    private CropBoundsChangeListener cropBoundsChangeListener;
    private Runnable wrapAnimation;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float midPntX;
    private float midPntY;
    private float lastPointerAngle;
    private boolean rotating;

    public GestureCropImageView(Context context) {
        this(context, null);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cropFramePadding = getResources().getDimensionPixelSize(R.dimen.ucrop_padding_crop_frame);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                postScale(detector.getScaleFactor(), midPntX, midPntY);
                return true;
            }
        });
        // No double-tap handling is set here, so a double tap does nothing; the library's
        // GestureCropImageView zooms in by steps on a double tap.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                postTranslate(-distanceX, -distanceY);
                return true;
            }
        }, null, true);
    }

    /* Options */

    public void setCropBoundsChangeListener(CropBoundsChangeListener cropBoundsChangeListener) {
        this.cropBoundsChangeListener = cropBoundsChangeListener;
        if (cropBoundsChangeListener != null && !cropRect.isEmpty()) {
            cropBoundsChangeListener.onCropRectUpdated(new RectF(cropRect));
        }
    }

    /** Width / height of the crop rectangle; 0 takes the picture's own ratio. */
    public void setTargetAspectRatio(float targetAspectRatio) {
        this.targetAspectRatio = targetAspectRatio;
        updateCropRect();
    }

    public float getTargetAspectRatio() {
        return targetAspectRatio;
    }

    public void setMaxScaleMultiplier(float maxScaleMultiplier) {
        this.maxScaleMultiplier = maxScaleMultiplier;
        calculateScaleBounds();
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getMinScale() {
        return minScale;
    }

    public void setImageToWrapCropBoundsAnimDuration(long imageToWrapCropBoundsAnimDuration) {
        this.imageToWrapCropBoundsAnimDuration = imageToWrapCropBoundsAnimDuration;
    }

    /** Largest width of a written crop; it is scaled down to fit when both limits are set. */
    public void setMaxResultImageSizeX(int maxResultImageSizeX) {
        this.maxResultImageSizeX = maxResultImageSizeX;
    }

    public void setMaxResultImageSizeY(int maxResultImageSizeY) {
        this.maxResultImageSizeY = maxResultImageSizeY;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public boolean isRotateEnabled() {
        return rotateEnabled;
    }

    public void setRotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
    }

    /* Crop rectangle and placing */

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!bitmapDecoded) {
            // The frame shows at its place before the picture arrives.
            updateCropRect();
        }
    }

    /** The crop rectangle of the target ratio, as large as fits inside the padded view, centred. */
    private void updateCropRect() {
        float ratio = targetAspectRatio;
        if (ratio <= 0 && getDrawable() != null && getDrawable().getIntrinsicHeight() > 0) {
            ratio = (float) getDrawable().getIntrinsicWidth() / getDrawable().getIntrinsicHeight();
        }
        float availableWidth = thisWidth - 2f * cropFramePadding;
        float availableHeight = thisHeight - 2f * cropFramePadding;
        if (ratio <= 0 || availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        float width = availableWidth;
        float height = width / ratio;
        if (height > availableHeight) {
            height = availableHeight;
            width = height * ratio;
        }
        float left = getPaddingLeft() + (thisWidth - width) / 2f;
        float top = getPaddingTop() + (thisHeight - height) / 2f;
        cropRect.set(left, top, left + width, top + height);
        calculateScaleBounds();
        if (cropBoundsChangeListener != null) {
            cropBoundsChangeListener.onCropRectUpdated(new RectF(cropRect));
        }
    }

    /** The least scale at which the unrotated picture covers the crop rectangle, and the most. */
    private void calculateScaleBounds() {
        if (getDrawable() == null || cropRect.isEmpty()) {
            return;
        }
        float width = getDrawable().getIntrinsicWidth();
        float height = getDrawable().getIntrinsicHeight();
        // The library's CropImageView takes a smaller least scale (the smaller of the crop sides
        // over either picture side), so there the picture may be zoomed out below covering the
        // crop rectangle.
        minScale = Math.max(cropRect.width() / width, cropRect.height() / height);
        maxScale = minScale * maxScaleMultiplier;
    }

    @Override
    protected void onImageLaidOut() {
        if (getDrawable() == null) {
            return;
        }
        updateCropRect();
        float width = getDrawable().getIntrinsicWidth();
        float height = getDrawable().getIntrinsicHeight();
        // The picture starts unrotated, just covering the crop rectangle, centred on it.
        Matrix initial = new Matrix();
        initial.setScale(minScale, minScale);
        initial.postTranslate(cropRect.centerX() - width * minScale / 2f, cropRect.centerY() - height * minScale / 2f);
        setImageMatrix(initial);
        super.onImageLaidOut();
        if (transformImageListener != null) {
            transformImageListener.onScale(getCurrentScale());
            transformImageListener.onRotate(getCurrentAngle());
        }
    }

    /* Transformations */

    @Override
    public void postScale(float deltaScale, float px, float py) {
        float scale = getCurrentScale();
        if (scale <= 0) {
            return;
        }
        // A step that would pass a bound is clamped to it here; the library's
        // CropImageView.postScale drops such a step and leaves the scale unchanged.
        float target = Math.max(minScale, Math.min(maxScale, scale * deltaScale));
        super.postScale(target / scale, px, py);
    }

    /** Rotates clockwise by deltaAngle degrees around the crop rectangle's centre. */
    public void postRotate(float deltaAngle) {
        postRotate(deltaAngle, cropRect.centerX(), cropRect.centerY());
    }

    /** Zooms in around the crop rectangle's centre, no further than the largest scale. */
    public void zoomInImage(float scale) {
        // A scale above the largest is clamped here; the library's zoomInImage ignores it and
        // leaves the picture as it is.
        zoomImageTo(Math.min(scale, maxScale));
    }

    /** Zooms out around the crop rectangle's centre, no further than the least scale. */
    public void zoomOutImage(float scale) {
        // Likewise a scale below the least is clamped here, where the library's zoomOutImage
        // ignores it.
        zoomImageTo(Math.max(scale, minScale));
    }

    private void zoomImageTo(float scale) {
        float current = getCurrentScale();
        if (current > 0 && scale > 0) {
            super.postScale(scale / current, cropRect.centerX(), cropRect.centerY());
        }
    }

    public void cancelAllAnimations() {
        if (wrapAnimation != null) {
            removeCallbacks(wrapAnimation);
            wrapAnimation = null;
        }
    }

    /** Moves and zooms the picture, animated, until it covers the whole crop rectangle. */
    public void setImageToWrapCropBounds() {
        setImageToWrapCropBounds(true);
    }

    public void setImageToWrapCropBounds(boolean animate) {
        if (!bitmapLaidOut || getDrawable() == null || cropRect.isEmpty()) {
            return;
        }
        cancelAllAnimations();
        Matrix target = wrapTarget();
        if (target == null) {
            return;
        }
        if (animate && imageToWrapCropBoundsAnimDuration > 0) {
            animateTo(target);
        } else {
            setImageMatrix(target);
            notifyTransform();
        }
    }

    /**
     * The image matrix that puts the picture over the whole crop rectangle with the least zoom and
     * move, or null when it already covers it. Worked out in the picture's own coordinates, where
     * the picture is the rectangle (0, 0, width, height) and the crop rectangle a rotated quad.
     */
    private Matrix wrapTarget() {
        float width = getDrawable().getIntrinsicWidth();
        float height = getDrawable().getIntrinsicHeight();
        Matrix inverse = new Matrix();
        if (!currentImageMatrix.invert(inverse)) {
            return null;
        }
        float[] quad = cornersOf(cropRect);
        inverse.mapPoints(quad);
        float[] centre = {cropRect.centerX(), cropRect.centerY()};
        inverse.mapPoints(centre);
        float minX = Math.min(Math.min(quad[0], quad[2]), Math.min(quad[4], quad[6]));
        float maxX = Math.max(Math.max(quad[0], quad[2]), Math.max(quad[4], quad[6]));
        float minY = Math.min(Math.min(quad[1], quad[3]), Math.min(quad[5], quad[7]));
        float maxY = Math.max(Math.max(quad[1], quad[3]), Math.max(quad[5], quad[7]));

        // Zooming in by f around the crop centre shrinks the quad by f around its centre.
        float f = Math.max(1f, Math.max((maxX - minX) / width, (maxY - minY) / height));
        minX = centre[0] + (minX - centre[0]) / f;
        maxX = centre[0] + (maxX - centre[0]) / f;
        minY = centre[1] + (minY - centre[1]) / f;
        maxY = centre[1] + (maxY - centre[1]) / f;
        // Then the quad is shifted back inside the picture.
        float dx = minX < 0 ? -minX : (maxX > width ? width - maxX : 0);
        float dy = minY < 0 ? -minY : (maxY > height ? height - maxY : 0);
        float epsilon = 0.01f;
        if (f - 1f < 1e-4f && Math.abs(dx) < epsilon && Math.abs(dy) < epsilon) {
            return null;
        }
        Matrix target = new Matrix(currentImageMatrix);
        target.postScale(f, f, cropRect.centerX(), cropRect.centerY());
        // Picture point p + d must show where p showed, so the picture moves by -(T(d) - T(0)).
        float[] shift = {0, 0, dx, dy};
        target.mapPoints(shift);
        target.postTranslate(shift[0] - shift[2], shift[1] - shift[3]);
        return target;
    }

    /** Scale and centre run from now to the target's with a decelerating curve; the angle stays. */
    private void animateTo(final Matrix target) {
        final long start = SystemClock.uptimeMillis();
        final float startScale = getCurrentScale();
        final float startX = currentImageCenter[0];
        final float startY = currentImageCenter[1];
        final float endScale = getMatrixScale(target);
        float[] end = {getDrawable().getIntrinsicWidth() / 2f, getDrawable().getIntrinsicHeight() / 2f};
        target.mapPoints(end);
        final float endX = end[0];
        final float endY = end[1];
        wrapAnimation = new Runnable() {
            @Override
            public void run() {
                if (wrapAnimation != this) {
                    return;
                }
                float progress = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) imageToWrapCropBoundsAnimDuration);
                if (progress >= 1f) {
                    wrapAnimation = null;
                    setImageMatrix(target);
                } else {
                    float eased = 1f - (1f - progress) * (1f - progress) * (1f - progress);
                    float scale = startScale + (endScale - startScale) * eased;
                    float cx = currentImageCenter[0];
                    float cy = currentImageCenter[1];
                    currentImageMatrix.postScale(scale / getCurrentScale(), scale / getCurrentScale(), cx, cy);
                    currentImageMatrix.postTranslate(startX + (endX - startX) * eased - cx, startY + (endY - startY) * eased - cy);
                    setImageMatrix(currentImageMatrix);
                    postDelayed(this, FRAME_DELAY_MS);
                }
                notifyTransform();
            }
        };
        postDelayed(wrapAnimation, FRAME_DELAY_MS);
    }

    private void notifyTransform() {
        if (transformImageListener != null) {
            transformImageListener.onScale(getCurrentScale());
            transformImageListener.onRotate(getCurrentAngle());
        }
    }

    private static float[] cornersOf(RectF rect) {
        return new float[]{rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom};
    }

    /* Gestures */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!bitmapLaidOut) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            cancelAllAnimations();
        }
        if (event.getPointerCount() > 1) {
            midPntX = (event.getX(0) + event.getX(1)) / 2f;
            midPntY = (event.getY(0) + event.getY(1)) / 2f;
        }
        gestureDetector.onTouchEvent(event);
        if (scaleEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        if (rotateEnabled) {
            handleRotation(event, action);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            rotating = false;
            setImageToWrapCropBounds();
        }
        return true;
    }

    /** Two fingers turning by some angle turn the picture by it around their midpoint. */
    private void handleRotation(MotionEvent event, int action) {
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
            lastPointerAngle = pointerAngle(event);
            rotating = true;
        } else if (action == MotionEvent.ACTION_MOVE && rotating && event.getPointerCount() >= 2) {
            float angle = pointerAngle(event);
            float delta = angle - lastPointerAngle;
            if (delta > 180f) {
                delta -= 360f;
            } else if (delta < -180f) {
                delta += 360f;
            }
            lastPointerAngle = angle;
            postRotate(delta, midPntX, midPntY);
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            rotating = false;
        }
    }

    private static float pointerAngle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    /* Crop */

    /**
     * Crops what lies in the crop rectangle out of the input picture and writes it to the output
     * Uri. The picture is first brought over the crop rectangle; the state is taken now, the work
     * runs on the subscribing thread.
     */
    public Single<BitmapCropResult> cropAndSaveImage(final Bitmap.CompressFormat compressFormat, final int compressQuality) {
        cancelAllAnimations();
        setImageToWrapCropBounds(false);
        if (!bitmapLaidOut || getDrawable() == null || cropRect.isEmpty() || getImageOutputUri() == null) {
            return Single.error(new IllegalStateException("The picture is not loaded yet"));
        }
        final Context context = getContext().getApplicationContext();
        final Uri inputUri = getImageInputUri();
        final Uri outputUri = getImageOutputUri();
        final Matrix imageMatrix = new Matrix(currentImageMatrix);
        final RectF crop = new RectF(cropRect);
        final float drawableWidth = getDrawable().getIntrinsicWidth();
        final float drawableHeight = getDrawable().getIntrinsicHeight();
        final int maxX = maxResultImageSizeX;
        final int maxY = maxResultImageSizeY;
        return Single.fromCallable(() -> crop(context, inputUri, outputUri, imageMatrix, crop, drawableWidth, drawableHeight,
                compressFormat, compressQuality, maxX, maxY));
    }

    private static BitmapCropResult crop(Context context, Uri inputUri, Uri outputUri, Matrix imageMatrix, RectF crop,
                                         float drawableWidth, float drawableHeight,
                                         Bitmap.CompressFormat format, int quality, int maxX, int maxY) throws Exception {
        // The input again, as large as memory allows, in its stored (not upright) orientation.
        BitmapFactory.Options options = BitmapLoadUtils.decodeBounds(context, inputUri);
        options.inSampleSize = 1;
        while ((long) (options.outWidth / options.inSampleSize) * (options.outHeight / options.inSampleSize) > MAX_CROP_DECODE_PIXELS) {
            options.inSampleSize *= 2;
        }
        Bitmap stored = BitmapLoadUtils.decodeSampled(context, inputUri, options);
        int orientation = BitmapLoadUtils.getExifOrientation(context, inputUri);
        int storedWidth = stored.getWidth();
        int storedHeight = stored.getHeight();
        boolean swap = BitmapLoadUtils.swapsSides(orientation);
        int uprightWidth = swap ? storedHeight : storedWidth;
        int uprightHeight = swap ? storedWidth : storedHeight;

        // The crop rectangle in upright pixels.
        Matrix toUpright = new Matrix();
        toUpright.setScale(uprightWidth / drawableWidth, uprightHeight / drawableHeight);
        Matrix screenToPicture = new Matrix();
        imageMatrix.invert(screenToPicture);
        screenToPicture.postConcat(toUpright);
        float[] quad = cornersOf(crop);
        screenToPicture.mapPoints(quad);
        float minX = Math.min(Math.min(quad[0], quad[2]), Math.min(quad[4], quad[6]));
        float minY = Math.min(Math.min(quad[1], quad[3]), Math.min(quad[5], quad[7]));
        float pictureScale = (float) Math.hypot(quad[2] - quad[0], quad[3] - quad[1]) / crop.width();
        int width = Math.max(1, Math.min(Math.round(crop.width() * pictureScale), uprightWidth));
        int height = Math.max(1, Math.min(Math.round(crop.height() * pictureScale), uprightHeight));
        float angle = (float) Math.toDegrees(Math.atan2(quad[3] - quad[1], quad[2] - quad[0]));
        boolean rotated = Math.abs(angle) > 0.01f;

        // The upright pixels to cut from the stored ones: the crop itself when not rotated (kept
        // inside the picture), else the box around the rotated crop.
        Rect uprightRect;
        if (rotated) {
            float maxX2 = Math.max(Math.max(quad[0], quad[2]), Math.max(quad[4], quad[6]));
            float maxY2 = Math.max(Math.max(quad[1], quad[3]), Math.max(quad[5], quad[7]));
            uprightRect = new Rect((int) Math.floor(minX), (int) Math.floor(minY), (int) Math.ceil(maxX2), (int) Math.ceil(maxY2));
            if (!uprightRect.intersect(0, 0, uprightWidth, uprightHeight) || uprightRect.isEmpty()) {
                throw new IllegalStateException("The crop rectangle is outside the picture");
            }
        } else {
            int left = Math.max(0, Math.min(Math.round(minX), uprightWidth - width));
            int top = Math.max(0, Math.min(Math.round(minY), uprightHeight - height));
            uprightRect = new Rect(left, top, left + width, top + height);
        }
        Matrix toStored = new Matrix();
        uprightMatrix(orientation, storedWidth, storedHeight).invert(toStored);
        RectF storedRectF = new RectF(uprightRect);
        toStored.mapRect(storedRectF);
        Rect storedRect = new Rect(Math.round(storedRectF.left), Math.round(storedRectF.top),
                Math.round(storedRectF.right), Math.round(storedRectF.bottom));
        storedRect.intersect(0, 0, storedWidth, storedHeight);
        Bitmap piece = Bitmap.createBitmap(stored, storedRect.left, storedRect.top, storedRect.width(), storedRect.height());
        if (piece != stored) {
            stored.recycle();
        }
        Bitmap result = BitmapLoadUtils.transformBitmap(piece, orientation);
        int offsetX = uprightRect.left;
        int offsetY = uprightRect.top;

        if (rotated) {
            // Rotated: each pixel of the crop is read (bilinear) from where it lies in the box.
            Matrix outToBox = new Matrix();
            outToBox.setScale(crop.width() / width, crop.height() / height);
            outToBox.postTranslate(crop.left, crop.top);
            outToBox.postConcat(screenToPicture);
            outToBox.postTranslate(-uprightRect.left, -uprightRect.top);
            Bitmap cut = sampleRotated(result, outToBox, width, height);
            result.recycle();
            result = cut;
            offsetX = Math.round(minX);
            offsetY = Math.round(minY);
        }

        if (maxX > 0 && maxY > 0 && (result.getWidth() > maxX || result.getHeight() > maxY)) {
            float fit = Math.min((float) maxX / result.getWidth(), (float) maxY / result.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(result.getWidth() * fit)),
                    Math.max(1, Math.round(result.getHeight() * fit)), true);
            if (scaled != result) {
                result.recycle();
            }
            result = scaled;
        }

        OutputStream stream = ContentResolver.SCHEME_FILE.equals(outputUri.getScheme()) || outputUri.getScheme() == null
                ? new FileOutputStream(outputUri.getPath())
                : context.getContentResolver().openOutputStream(outputUri);
        try {
            // The written file carries no EXIF tags from the input; the library's crop task copies
            // the input's EXIF onto the output.
            result.compress(format, quality, stream);
        } finally {
            BitmapLoadUtils.close(stream);
        }
        BitmapCropResult cropResult = new BitmapCropResult(outputUri, offsetX, offsetY, result.getWidth(), result.getHeight());
        result.recycle();
        return cropResult;
    }

    /** A width x height bitmap whose pixel centres map through outToBox into box (bilinear). */
    private static Bitmap sampleRotated(Bitmap box, Matrix outToBox, int width, int height) {
        int boxWidth = box.getWidth();
        int boxHeight = box.getHeight();
        int[] src = new int[boxWidth * boxHeight];
        box.getPixels(src, 0, boxWidth, 0, 0, boxWidth, boxHeight);
        float[] basis = {0.5f, 0.5f, 1.5f, 0.5f, 0.5f, 1.5f};
        outToBox.mapPoints(basis);
        float stepXx = basis[2] - basis[0];
        float stepXy = basis[3] - basis[1];
        float stepYx = basis[4] - basis[0];
        float stepYy = basis[5] - basis[1];
        int[] out = new int[width * height];
        for (int oy = 0; oy < height; oy++) {
            // Pixel centres sit at +0.5, so the sample point is shifted back by half a pixel.
            float rowX = basis[0] + stepYx * oy - 0.5f;
            float rowY = basis[1] + stepYy * oy - 0.5f;
            for (int ox = 0; ox < width; ox++) {
                float x = Math.max(0, Math.min(boxWidth - 1, rowX + stepXx * ox));
                float y = Math.max(0, Math.min(boxHeight - 1, rowY + stepXy * ox));
                int x0 = (int) x;
                int y0 = (int) y;
                int x1 = Math.min(x0 + 1, boxWidth - 1);
                int y1 = Math.min(y0 + 1, boxHeight - 1);
                float fx = x - x0;
                float fy = y - y0;
                out[oy * width + ox] = blend(
                        blend(src[y0 * boxWidth + x0], src[y0 * boxWidth + x1], fx),
                        blend(src[y1 * boxWidth + x0], src[y1 * boxWidth + x1], fx), fy);
            }
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int blend(int a, int b, float f) {
        if (f <= 0f || a == b) {
            return a;
        }
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            result |= (Math.round(ca + (cb - ca) * f) & 0xFF) << shift;
        }
        return result;
    }

    /** Maps stored pixel coordinates to upright ones for an EXIF orientation. */
    private static Matrix uprightMatrix(int orientation, int storedWidth, int storedHeight) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case 2: // flip horizontal
                matrix.setScale(-1, 1);
                matrix.postTranslate(storedWidth, 0);
                break;
            case 3: // rotate 180
                matrix.setRotate(180);
                matrix.postTranslate(storedWidth, storedHeight);
                break;
            case 4: // flip vertical
                matrix.setScale(1, -1);
                matrix.postTranslate(0, storedHeight);
                break;
            case 5: // transpose
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 6: // rotate 90
                matrix.setRotate(90);
                matrix.postTranslate(storedHeight, 0);
                break;
            case 7: // transverse
                matrix.setRotate(90);
                matrix.postScale(1, -1);
                matrix.postTranslate(storedHeight, storedWidth);
                break;
            case 8: // rotate 270
                matrix.setRotate(-90);
                matrix.postTranslate(0, storedWidth);
                break;
            default:
                break;
        }
        return matrix;
    }
}
