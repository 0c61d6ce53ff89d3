/*
 * Combines a decoded or supplied image with a solid-color or blurred backdrop, and also resizes
 * bitmaps by width. Each public method returns a Single built with fromCallable, so the drawing
 * runs on the subscribing thread unless the caller adds a scheduler. The decode entry points load
 * a path through BitmapLoader and then flatMap into the matching async method. On the blur path,
 * loadBackgroundAndCompose picks the backdrop and compositeForeground draws it with drawCenterCrop
 * before drawing the foreground over it.
 */
package com.alrefen.shared.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;

import com.alrefen.shared.toolbar.ClampKt;
import com.alrefen.shared.model.ImageSize;
import com.alrefen.shared.model.ImageSizeKt;

import io.reactivex.Single;
import kotlin.jvm.internal.Intrinsics;

/**
 * Bitmap背景合成处理器
 *
 * 功能说明：
 * 1. 将前景图居中绘制到纯色背景或模糊背景上
 * 2. 输出尺寸由前景图尺寸、目标宽高比和缩放比例计算得出
 * 3. 返回 Single 的方法在订阅时才执行实际处理
 */
public final class BitmapProcessor {
    /**
     * Shared instance behind a private constructor; the decode methods' lambdas call back through
     * it.
     */
    public static final BitmapProcessor INSTANCE = new BitmapProcessor();

private BitmapProcessor(){}

    /**
     * The canvas size comes from the same steps as in renderColorBackground, and bg is stretched
     * to cover the whole canvas. fg is drawn at its own pixel size, so targetScale affects only
     * the canvas dimensions and never rescales the foreground.
     */
    private Bitmap compositeForeground(Bitmap fg,Bitmap bg, double aspectRatio, double targetScale) {
        double clampedAspectRatio =
                ClampKt.clamp(aspectRatio, Double.valueOf(0.8), Double.valueOf(1.7777777777777777));
        double clampedTargetScale = ClampKt.clamp(targetScale, Double.valueOf(0.5), Double.valueOf(1.0));

        ImageSize fgSize = ImageSizeKt.fromBitmap(fg);
        ImageSize calculated =
                ImageSizeKt.divide(
                        ImageSizeKt.adjustToRatio(fgSize, clampedAspectRatio), clampedTargetScale);

        Bitmap output =
                Bitmap.createBitmap(calculated.getWidth(), calculated.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        // Height comes before width here to match drawCenterCrop's parameter order; swapping them
        // would size the crop to the transposed area.
        drawCenterCrop(bg,calculated.getHeight(),calculated.getWidth(),canvas);

        // With a 1200x1500 canvas and a 1000x1000 foreground, left is 100 and top is 250. A
        // foreground larger than the canvas gets negative offsets, and its edges fall outside.
        float left = (canvas.getWidth() - fg.getWidth()) / 2f;
        float top = (canvas.getHeight() - fg.getHeight()) / 2f;
        canvas.drawBitmap(fg, left, top, null);

        return output;
    }

    /**
     * 从路径解码图片，再以纯色背景合成。
     */
    public Single<Bitmap> decodeScaled(
            String originalPath, int backgroundColor, double aspectRatio, double targetScale) {
        // A null path fails at call time, before any Single exists. Decode errors reach the
        // subscriber through flatMap, which calls scaleBitmapAsync only after a successful decode.
        Intrinsics.checkParameterIsNotNull(originalPath, "originalPath");
        // 解码尺寸参数使用默认值
        return BitmapLoader.decodeBitmap$default(BitmapLoader.instance, originalPath, 0, 0, 6, null)
                .flatMap(
                        bitmap ->
                                INSTANCE.scaleBitmapAsync(
                                        bitmap, backgroundColor, aspectRatio, targetScale));
    }

    /**
     * 以纯色背景绘制前景图（异步）。
     *
     * <p>根据前景图尺寸、目标宽高比和缩放比例计算输出尺寸，
     * 用纯色填充后将前景图居中绘制。
     *
     * @param bitmap 要处理的源Bitmap
     * @param color 纯色背景色，例如 Color.BLACK
     * @param aspectRatio 目标输出宽高比（限制在 0.8~1.78）
     * @param targetScale 前景图最终显示比例（限制在 0.5~1.0）
     */
    public Single<Bitmap> scaleBitmapAsync(
            Bitmap bitmap, int color, double aspectRatio, double targetScale) {
        Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
        // Any exception thrown while drawing, such as an allocation failure in createBitmap, is
        // delivered through onError rather than thrown to the caller.
        return Single.fromCallable(
                () -> {

                    return renderColorBackground(bitmap, color, aspectRatio, targetScale);
                });
    }

    /**
     * Uses the same sizing as compositeForeground, but floods the canvas with one color, so every
     * pixel the foreground does not cover keeps that color.
     */
    private Bitmap renderColorBackground(
            Bitmap bitmap, int color, double aspectRatio, double targetScale) {
        double clampedAspectRatio =
                ClampKt.clamp(aspectRatio, Double.valueOf(0.8), Double.valueOf(1.7777777777777777));
        double clampedTargetScale = ClampKt.clamp(targetScale, Double.valueOf(0.5), Double.valueOf(1.0));

        ImageSize size = ImageSizeKt.fromBitmap(bitmap);
        ImageSize calculated =
                ImageSizeKt.divide(
                        ImageSizeKt.adjustToRatio(size, clampedAspectRatio), clampedTargetScale);

        Bitmap output =
                Bitmap.createBitmap(calculated.getWidth(), calculated.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        canvas.drawColor(color);

        float left = (canvas.getWidth() - bitmap.getWidth()) / 2f;
        float top = (canvas.getHeight() - bitmap.getHeight()) / 2f;
        canvas.drawBitmap(bitmap, left, top, null);

        return output;
    }

    /**
     * 从路径解码图片，再以模糊背景合成。
     */
    public Single<Bitmap> decodeAndBlur(
            Context context,
            String originalPath,
            double aspectRatio,
            double targetScale,
            int radius) {
        // The decoded bitmap is passed on with a null Uri, so unless radius is 0 the backdrop is a
        // blurred version of that same bitmap.
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(originalPath, "originalPath");
        // 解码尺寸参数使用默认值
        return BitmapLoader.decodeBitmap$default(BitmapLoader.instance, originalPath, 0, 0, 6, null)
                .flatMap(
                        bitmap ->
                                INSTANCE.blurForegroundAsync(
                                        context, bitmap, aspectRatio, targetScale, radius, null));
    }

    /**
     * 对前景图进行背景模糊（异步）。
     *
     * @param context 上下文
     * @param foregroundBitmap 前景图（原始图）
     * @param aspectRatio 输出宽高比（限制在 0.8~1.78）
     * @param targetScale 前景图缩放比例（限制在 0.5~1.0）
     * @param radius 模糊半径，0 表示不模糊
     * @param inputUriForBlur 用于生成模糊背景的图片 Uri，可为 null
     */
    public Single<Bitmap> blurForegroundAsync(
            Context context,
            Bitmap foregroundBitmap,
            double aspectRatio,
            double targetScale,
            int radius,
            Uri inputUriForBlur) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(foregroundBitmap, "foregroundBitmap");
        return Single.fromCallable(
                () -> {

                    return loadBackgroundAndCompose(
                            context,
                            foregroundBitmap,
                            aspectRatio,
                            targetScale,
                            radius,
                            inputUriForBlur);
                });
    }

    /**
     * 同步加载背景并合成。
     */
    private Bitmap loadBackgroundAndCompose(
            Context context,
            Bitmap foregroundBitmap,
            double aspectRatio,
            double targetScale,
            int radius,
            Uri inputUriForBlur) {
        Bitmap blurredBackground;

        // Radius is checked first, so with radius 0 inputUriForBlur is ignored and a sharp copy of
        // the foreground becomes the backdrop. A negative radius falls through to the blur
        // branches.
        if (radius == 0) {
            blurredBackground =
                    foregroundBitmap.copy(foregroundBitmap.getConfig(), foregroundBitmap.isMutable());
        } else if (inputUriForBlur != null) {
            // 从 Uri 读取图片并同步模糊
            blurredBackground =
                    BitmapBlur.instance.blurFromUriSync(context, inputUriForBlur, radius);
        } else {
            // 直接对前景图进行模糊处理
            blurredBackground = BitmapBlurKt.blur(foregroundBitmap, context, radius);
        }

        return compositeForeground(foregroundBitmap, blurredBackground, aspectRatio, targetScale);
    }

    /**
     * Draws the source Bitmap onto the canvas, scaled to cover the target area (targetWidth x
     * targetHeight) completely while keeping its aspect ratio, centered in that area.
     *
     * @param source the original Bitmap
     * @param targetHeight the desired output height, in pixels
     * @param targetWidth  the desired output width, in pixels
     * @param canvas the Canvas on which the source Bitmap will be drawn
     * @return a new, empty Bitmap of the target size in the source's config
     */
    public Bitmap drawCenterCrop(Bitmap source, int targetHeight, int targetWidth, Canvas canvas) {
        Intrinsics.checkParameterIsNotNull(source, "source");
        Intrinsics.checkParameterIsNotNull(canvas, "canvas");
int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        float scaleX = (float) targetWidth / srcWidth;
        float scaleY = (float) targetHeight / srcHeight;
        // Taking the larger factor makes the image cover both dimensions. A 100x200 source into
        // 300x300 gives scaleX 3 and scaleY 1.5; scale 3 yields 300x600 with top at -150, cropping
        // 150 pixels above and below.
        float scale = Math.max(scaleX, scaleY);
        float scaledWidth = scale * srcWidth;
        float scaledHeight = scale * srcHeight;
        float left = (targetWidth - scaledWidth) / 2f;
        float top = (targetHeight - scaledHeight) / 2f;
        // The coordinates are relative to the canvas origin, so the canvas is expected to be
        // targetWidth x targetHeight. The null source rect maps the whole bitmap into this rect,
        // and the canvas clips any overhang.
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
        Bitmap.Config config = source.getConfig();
        Bitmap scaledBitmap = Bitmap.createBitmap(targetWidth, targetHeight, config);
        canvas.drawBitmap(source,null,targetRect,null);// 直接缩放绘制
        return scaledBitmap;
    }


    /**
     * 按目标宽度等比缩放图片（异步），并回收原图。
     */
    public Single<Bitmap> resizeAsync(Bitmap bm, int targetWidth) {
        Intrinsics.checkParameterIsNotNull(bm, "bm");
        return Single.fromCallable(
                () -> {
                    int width = bm.getWidth();
                    int height = bm.getHeight();
                    // Height follows the same factor, which keeps the aspect ratio: 2000x1000 with
                    // targetWidth 500 gives scale 0.25 and a 500x250 result.
                    float scale = (float) targetWidth / width;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
                    // createBitmap 可能直接返回原图，此时不能回收
                    if (resizedBitmap != bm) {
                        // Once this Single emits a new bitmap, the caller must not draw or reuse
                        // bm.
                        bm.recycle();
                    }
                    return resizedBitmap;
                });
    }
}
