/*
 * Reads an image's pixel dimensions from its header without decoding pixels, either at once or
 * deferred in a Single that runs BitmapSizeTask on subscription.
 */
package com.alrefen.shared.image;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alrefen.shared.model.ImageSize;

import java.io.File;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import kotlin.jvm.internal.Intrinsics;

public final class BitmapSizeReader {
	
	public static final BitmapSizeReader instance = new BitmapSizeReader();
	
	private BitmapSizeReader() {
	}
	
	public final Single<ImageSize> readBitmapSizeAsync(Uri uri) {
		Intrinsics.checkParameterIsNotNull(uri, "uri");
		Single single = Single.fromCallable((Callable) new BitmapSizeTask(uri));
		Intrinsics.checkExpressionValueIsNotNull(single, "Single.fromCallable { ge\u2026olutionOfBitmapUri(uri) }");
		return single;
	}
	
	public final ImageSize readBitmapSize(Uri uri) {
		Intrinsics.checkParameterIsNotNull(uri, "uri");
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Only the URI's path part is used, so the URI must name a local file; if the header
		// cannot be read, the size comes back as -1 by -1.
		String path = new File(uri.getPath()).getAbsolutePath();
		BitmapFactory.decodeFile(path, bounds);
		return new ImageSize(bounds.outWidth, bounds.outHeight);
	}
}
