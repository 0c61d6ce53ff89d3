/*
 * Cuts bitmaps into equal vertical strips or grid cells and writes tiles to image files, either
 * directly or as RxJava Singles through small Callable classes that call back into INSTANCE. The
 * main path, splitFileAndSave, decodes a file and reads its resolution. It then crops strips from
 * right to left and saves each with optional EXIF data and progress reports, hands the files to a
 * media scan and finally emits the resolution. All sizes use integer division, so leftover pixels
 * at the right or bottom of an uneven dimension fall into no tile.
 */
package com.alrefen.shared.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alrefen.shared.model.ExifData;
import com.alrefen.shared.model.ImageSize;
import com.alrefen.shared.model.ImageSizeKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BitmapSplitter {
    public static final BitmapSplitter INSTANCE = new BitmapSplitter();

    private BitmapSplitter() {
    }

    /**
     * Pairs the decoded image's size with the tile files in the order cropAndSaveTiles wrote them;
     * the list is kept as passed, not copied.
     */
    public static final class SplitResult {
        private final ImageSize resolution;
        private final List<File> fileList;

        public SplitResult(ImageSize resolution, List<? extends File> fileList) {
            this.resolution = resolution;
            this.fileList = (List<File>) fileList;
        }

        public final ImageSize getResolution() {
            return resolution;
        }

        public final List<File> getFileList() {
            return fileList;
        }
    }

    /**
     * Signals a missing path: splitFileAndSave returns it for null, and decodeAndSplit throws it
     * for an empty string.
     */
    public static final class InvalidInputException extends Exception {
    }

    /**
     * Raised when the platform decoder returns null for the path, as it does when the file is
     * missing or cannot be decoded.
     */
    public static final class ImageLoadException extends Exception {
        public ImageLoadException(String path) {
            super("FilePath: " + path);
        }
    }

    /**
     * Internal call.
     */
    private SplitResult decodeAndSplit(
            String path,
            int xCount,
            Bitmap.CompressFormat compressFormat,
            ExifData exifInfoToSave,
            Function1<? super Integer, Unit> onProgress
    ) throws InvalidInputException, ImageLoadException, IOException {
        // TextUtils.isEmpty covers both null and zero length, so this guards callers that come in
        // through splitFileUnchecked.
        if (TextUtils.isEmpty(path)) throw new InvalidInputException();

        // Requests a collection just before the full-size decode, the largest allocation in this
        // path.
        System.gc();

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) throw new ImageLoadException(path);
        // Resolution is read before cropping because the bitmap is recycled as soon as the tiles
        // are saved.
        ImageSize resolution = ImageSizeKt.fromBitmap(bitmap);
        List<File> files = cropAndSaveTiles(bitmap, xCount, compressFormat, exifInfoToSave, onProgress);
        // Frees the pixel memory; the bitmap must not be used after this point.
        bitmap.recycle();

        return new SplitResult(resolution, files);
    }

    /**
     * Builds a lazy Single, so nothing is decoded or written until subscription, and the work runs
     * on whatever scheduler the subscriber picks. Success emits the source resolution only after
     * the media scan of the tiles completes, and any thrown exception becomes the error.
     */
    public final Single<ImageSize> splitFileAndSave(
            String path,
            int xCount,
            Bitmap.CompressFormat compressFormat,
            ExifData exifInfoToSave,
            Context context,
            Function1<? super Integer, Unit> onProgress) {
        // A null path fails at once without creating the callable; an empty path passes here and
        // fails later inside decodeAndSplit.
        if (path == null) {
            return Single.error(new InvalidInputException());
        }
        return Single
                .fromCallable(new SplitAndSaveCallable(path, xCount, compressFormat, exifInfoToSave, onProgress))
                .flatMap(new SplitResultMapper(context));
    }

    /**
     * This should be only called after (path != null) check
     */
    public static SplitResult splitFileUnchecked(BitmapSplitter splitter, String path, int xCount,
                                                 Bitmap.CompressFormat compressFormat, ExifData exifInfoToSave,
                                                 Function1<? super Integer, Unit> onProgress)
            throws InvalidInputException, ImageLoadException, IOException {
        // Static bridge that lets SplitAndSaveCallable in this package reach the private
        // decodeAndSplit.
        return splitter.decodeAndSplit(path, xCount, compressFormat, exifInfoToSave, onProgress);
    }

    /**
     * Crops xCount full-height strips from rightmost to leftmost and saves each one. For a
     * 3000x1000 image and xCount 3, tileWidth is 1000. i=2 crops at x 2000 and saves index 3, then
     * i=1 uses x 1000 and index 2, then i=0 uses x 0 and index 1. The returned list is therefore
     * ordered 3, 2, 1, and onProgress receives 2, 1, 0.
     */
    private List<File> cropAndSaveTiles(
            Bitmap bitmap,
            int xCount,
            Bitmap.CompressFormat compressFormat,
            ExifData exifInfoToSave,
            Function1<? super Integer, Unit> onProgress
    ) throws IOException {
        int tileWidth = bitmap.getWidth() / xCount;
        int height = bitmap.getHeight();
        ArrayList<File> fileList = new ArrayList<>();

        for (int i = xCount - 1; i >= 0; i--) {
            // Each strip is cropped, saved and recycled before the next one is cut, so strip
            // copies do not pile up beside the source.
            Bitmap bitmapCropped = Bitmap.createBitmap(bitmap, i * tileWidth, 0, tileWidth, height);
            File file = saveTile(bitmapCropped, i + 1, compressFormat);
            bitmapCropped.recycle();
            if (exifInfoToSave != null) {
                // blockingAwait makes the EXIF write finish on this thread before the file is
                // listed and progress is reported; an error from it is thrown from here.
                ExifHelper.instance
                        .saveExifToFile(exifInfoToSave, file)
                        .blockingAwait();
            }

            fileList.add(file);
            if (onProgress != null) {
                onProgress.invoke(i);
            }
        }
        return fileList;
    }

    /**
     * Returns full-height strips left to right, unlike cropAndSaveTiles. With a width of 1000 and
     * xCount 3 each strip is 333 wide, so the last pixel column is in none of them. Nothing is
     * recycled here, so the caller must release the strips.
     */
    public final List<Bitmap> splitIntoColumns(Bitmap bitmap, int xCount) {
        ArrayList<Bitmap> bitmapList = new ArrayList<>();
        int tileWidth = bitmap.getWidth() / xCount;
        int height = bitmap.getHeight();
        for (int i = 0; i < xCount; i++) {
            Bitmap bitmapCropped = Bitmap.createBitmap(bitmap, i * tileWidth, 0, tileWidth, height);
            bitmapList.add(bitmapCropped);
        }
        return bitmapList;
    }

    public final Single<List<Bitmap>> splitIntoColumnsAsync(Bitmap bitmap, int xCount) {
        return Single.fromCallable(new SplitColumnsCallable(bitmap, xCount));
    }

    public final Single<Bitmap> cropGridCellAsync(Bitmap bitmap, int x, int y, int xCount, int yCount) {
        return Single.fromCallable(new CropGridCallable(bitmap, x, y, xCount, yCount));
    }

    /**
     * Cell (x, y) counts from zero at the top-left. For a 1000x600 bitmap with xCount 4 and yCount
     * 3, each cell is 250x200, and cell (2, 1) starts at (500, 200).
     */
    public final Bitmap cropGridCell(Bitmap bitmap, int x, int y, int xCount, int yCount) {
        int width = bitmap.getWidth() / xCount;
        int height = bitmap.getHeight() / yCount;
        return Bitmap.createBitmap(bitmap,
                x * width,
                y * height,
                width,
                height);
    }

    public final Single<Bitmap> cropSquareAsync(Bitmap bitmap, int x, int totalSquares) {
        return Single.fromCallable(new CropSquareCallable(bitmap, x, totalSquares));
    }

    /**
     * Single-row form of cropGridCell: with a width of 900 and totalSquares 3, square x=1 spans
     * columns 300 to 599 at full height.
     */
    public final Bitmap cropSquare(Bitmap bitmap, int x, int totalSquares) {
        int width = bitmap.getWidth() / totalSquares;
        int height = bitmap.getHeight();
        return Bitmap.createBitmap(bitmap,
                x * width,
                0,
                width,
                height);
    }

    public final Single<File> saveTileAsync(Bitmap bitmap, int index, Bitmap.CompressFormat compressFormat) {
        return Single.fromCallable(new SaveTileCallable(bitmap, index, compressFormat));
    }

    /**
     * @return file that has the image
     * @throws NullPointerException if the picture file can't be created
     * @throws IOException if writing the file fails
     */
    public final File saveTile(Bitmap image, int index, Bitmap.CompressFormat compressFormat) throws IOException {
        // The written format follows this extension string. Only "jpg" and "png" select JPEG or
        // PNG at quality 100, and PNG ignores the quality because it is lossless.
        String extension = ImageFileUtils.formatExtension(compressFormat);
        File pictureFile = ImageFileUtils.createPhotoFile(index, extension);
        // A null file means the photo file could not be created. It is logged and
        // thrown as NullPointerException, as the Javadoc states.
        if (pictureFile == null) {
            NullPointerException exception = new NullPointerException("Error creating media file, check storage permissions");
            timber.log.Timber.e(exception);
            throw exception;
        }
        // Errors from opening or writing are logged and rethrown.
        // FileNotFoundException is caught first because it is an IOException subtype.
        try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
            if ("jpg".equals(extension)) {
                image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } else if ("png".equals(extension)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            // Flushed explicitly, then closed by try-with-resources on both success and error.
            fos.flush();
        } catch (FileNotFoundException e) {
            timber.log.Timber.e(e, "File not found");
            throw e;
        } catch (IOException e) {
            timber.log.Timber.e(e, "Error accessing file");
            throw e;
        }
        return pictureFile;
    }
}
