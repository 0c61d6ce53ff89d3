/*
 * Provides deferred, downsampled bitmap decoding and the helpers behind it: picking a power-of-two
 * sample size, mapping EXIF orientation to rotation and mirroring, and applying a transform
 * matrix. The decoding itself lives in BitmapDecodeTask, which reaches the private helpers through
 * the public static bridges at the end.
 */
package com.alrefen.shared.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.util.concurrent.Callable;

import io.reactivex.Single;
import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

public final class BitmapLoader {
	
	public static final BitmapLoader instance = new BitmapLoader();
	
	private BitmapLoader() {
	}
	
	public final Single<Bitmap> decodeBitmap(String inputPath, int reqWidth, int reqHeight) {
		Intrinsics.checkParameterIsNotNull(inputPath, "inputPath");
		// Nothing is read until the Single is subscribed, and each subscription decodes the file
		// again.
		Single single = Single.fromCallable((Callable) new BitmapDecodeTask(inputPath, reqWidth, reqHeight));
		Intrinsics.checkExpressionValueIsNotNull(single, "Single.fromCallable {\n  \u2026p\n            }\n        }");
		return single;
	}
	
	/**
	 * Fills in -1 for the width when bit 1 of mask is set and for the height when bit 2 is set; -1
	 * leaves that side unlimited.
	 */
	public static Single<Bitmap> decodeBitmap$default(BitmapLoader loader, String inputPath, int reqWidth, int reqHeight, int mask, Object marker) {
		if ((mask & 2) != 0) {
			reqWidth = -1;
		}
		
		if ((mask & 4) != 0) {
			reqHeight = -1;
		}
		
		return loader.decodeBitmap(inputPath, reqWidth, reqHeight);
	}
	
	private final Bitmap transformBitmap(Bitmap bitmap, Matrix matrix) {
		Bitmap createBitmap;
		try {
			// If the result has the same pixels as the input, the input is returned and the new
			// bitmap is dropped; running out of memory also returns the untransformed input.
			createBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (!bitmap.sameAs(createBitmap)) {
				Intrinsics.checkExpressionValueIsNotNull(createBitmap, "converted");
				bitmap = createBitmap;
			}
		} catch (OutOfMemoryError e) {
			Timber.d((Throwable) e, "transformBitmap: ");
		}
		return bitmap;
	}
	
	private final int computeInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Both sides at -1 give 1; otherwise the size doubles until every limited side fits. For
		// example, 3000x2000 with reqWidth -1 and reqHeight 600 tries heights 2000, 1000 and 500,
		// returning 4.
		if (reqWidth > -1 || reqHeight != -1) {
			int height = options.outHeight;
			int width = options.outWidth;
			if (height > reqHeight || width > reqWidth) {
				int sampleSize = 1;
				while (true) {
					// A side requested as -1 is not limited.
					if ((reqHeight == -1 || height / sampleSize <= reqHeight) && (reqWidth == -1 || width / sampleSize <= reqWidth)) {
						break;
					}
					sampleSize *= 2;
				}
				return sampleSize;
			}
		}
		return 1;
	}
	
	private final int exifRotationDegrees(int exifOrientation) {
		// Values follow the EXIF orientation tag: 3 and 4 need 180 degrees, 5 and 6 need 90, 7 and
		// 8 need 270, and 1, 2 or any unknown value need none.
		switch (exifOrientation) {
			case 3:
			case 4:
				return 180;
			case 5:
			case 6:
				return 90;
			case 7:
			case 8:
				return 270;
			default:
				return 0;
		}
	}
	
	// Mirrored orientations need a horizontal flip.
	private final int exifScaleFactor(int exifOrientation) {
		switch (exifOrientation) {
			case 2:
			case 4:
			case 5:
			case 7:
				return -1;
			case 3:
			case 6:
			default:
				return 1;
		}
	}
	
	public static int computeInSampleSize(BitmapLoader loader, BitmapFactory.Options options, int reqWidth, int reqHeight) {
		return loader.computeInSampleSize(options, reqWidth, reqHeight);
	}
	
	public static int exifRotationDegrees(BitmapLoader loader, int exifOrientation) {
		return loader.exifRotationDegrees(exifOrientation);
	}
	
	public static int exifScaleFactor(BitmapLoader loader, int exifOrientation) {
		return loader.exifScaleFactor(exifOrientation);
	}
	
	public static Bitmap transformBitmap(BitmapLoader loader, Bitmap bitmap, Matrix matrix) {
		return loader.transformBitmap(bitmap, matrix);
	}
}
