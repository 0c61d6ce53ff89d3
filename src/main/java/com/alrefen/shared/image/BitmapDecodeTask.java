/*
 * Decodes an image file into a bitmap near a requested size and turns it upright from its EXIF
 * orientation. It runs as a Callable so BitmapLoader can wrap it in a Single. The sample size,
 * rotation, mirroring and transform all come from BitmapLoader's static bridges.
 */
package com.alrefen.shared.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.util.concurrent.Callable;

import timber.log.Timber;

final class BitmapDecodeTask implements Callable {
	final String inputPath;
	final int reqWidth;
	final int reqHeight;
	
	@Override
	public Object call() {
		return (Bitmap) decodeSampledBitmap();
	}
	
	public final Bitmap decodeSampledBitmap() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the header, so the size is known without allocating pixels; a
		// size of -1 means the header could not be read.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(inputPath, o);
		if (o.outWidth == -1 || o.outHeight == -1)
			throw new IllegalArgumentException(
			        "Bounds for bitmap could not be retrieved from the Uri: [" + inputPath + ']');
		// Example: a 4000x3000 file with a 1000x1000 request gets 4 and decodes to 1000x750.
		o.inSampleSize = BitmapLoader.computeInSampleSize(BitmapLoader.instance, o, reqWidth, reqHeight);
		o.inJustDecodeBounds = false;
		Bitmap bitmap = (Bitmap) null;
		boolean sampled = false;
		// Retry with a larger sample size until the bitmap fits into memory.
		while (!sampled) {
			try {
				bitmap = BitmapFactory.decodeFile(inputPath, o);
				sampled = true;
			} catch (OutOfMemoryError e) {
				Timber.d((Throwable) e, "doInBackground: BitmapFactory.decodeFileDescriptor: ");
				// Grows by one per failure rather than doubling; the loop ends only when a decode
				// finishes without running out of memory.
				++o.inSampleSize;
			}
		}
		// decodeFile can still return null without throwing, and that case is reported here.
		if (bitmap == null)
			throw new IllegalArgumentException(
			        "Bitmap could not be decoded from the Uri: [" + inputPath + ']');
		ExifInterface exifInterface = (ExifInterface) null;
		// A file whose EXIF data cannot be read is treated as normal orientation instead of
		// failing the decode.
		try {
			exifInterface = new ExifInterface(inputPath);
		} catch (Exception ignored) {
		}
		int exifOrientation;
		if (exifInterface != null) {
			exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} else {
			exifOrientation = ExifInterface.ORIENTATION_NORMAL;
		}
		int orientation = exifOrientation;
		int exifRotationDegrees = BitmapLoader.exifRotationDegrees(BitmapLoader.instance, orientation);
		int exifScaleFactor = BitmapLoader.exifScaleFactor(BitmapLoader.instance, orientation);
		Matrix matrix = new Matrix();
		// Rotation is applied before the horizontal mirror, so orientation 5 turns the image 90
		// degrees and then flips it.
		if (exifRotationDegrees != 0) {
			matrix.preRotate((float) exifRotationDegrees);
		}
		if (exifScaleFactor != 1) {
			matrix.postScale((float) exifScaleFactor, 1.0F);
		}
		if (!matrix.isIdentity()) {
			bitmap = BitmapLoader.transformBitmap(BitmapLoader.instance, bitmap, matrix);
		}
		return bitmap;
	}
	
	BitmapDecodeTask(String inputPath, int reqWidth, int reqHeight) {
		this.inputPath = inputPath;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}
}
