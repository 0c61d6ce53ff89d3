/*
 * Wraps BitmapSizeReader.readBitmapSize in a Callable so readBitmapSizeAsync can defer the header
 * read until its Single is subscribed.
 */
package com.alrefen.shared.image;

import android.net.Uri;

import com.alrefen.shared.model.ImageSize;

import java.util.concurrent.Callable;

final class BitmapSizeTask implements Callable<ImageSize> {
	final Uri uri;
	
	@Override
	public ImageSize call() {
		return this.readBitmapSizeNow();
	}
	
	public final ImageSize readBitmapSizeNow() {
		return BitmapSizeReader.instance.readBitmapSize(this.uri);
	}
	
	BitmapSizeTask(Uri uri) {
		this.uri = uri;
	}
}
