/*
 * Runs the platform media scanner over a set of files and exposes the run as an RxJava
 * Completable. Each subscription creates its own ScanClient, which connects to
 * MediaScannerConnection and scans one file at a time. The connect callback starts the first scan,
 * and each scan-completed callback starts the next. When the queue is empty, finish deletes any
 * placeholders it made, disconnects and completes the emitter unless it was disposed.
 */
package com.alrefen.shared.image;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;

public class MediaScanHelper {
	public MediaScanHelper() {
	}

	public static Completable scanFiles(Context context, File... files) {
		return scanFiles(context, Arrays.asList(files));
	}

	public static Completable scanFiles(Context context, List<File> files) {
		return scanFiles(context, false, files);
	}

	/**
	 * Copies the list into an array for the varargs path; a null or empty list yields an error
	 * Completable instead of completing.
	 */
	public static Completable scanFiles(Context context, boolean deleteOnFinish, List<File> files) {
		Completable scanCompletable;
		if (files != null && !files.isEmpty()) {
			int count = files.size();
			File[] toScan = new File[count];
			files.toArray(toScan);
			scanCompletable = scanFilesAsync(context, deleteOnFinish, toScan);
		} else {
			scanCompletable = Completable.error(new InvalidParameterException("pictureFiles list is null or empty"));
		}

		return scanCompletable;
	}

	public static Completable scanFilesAsync(final Context context, final boolean deleteOnFinish, final File... files) {
		// Nothing connects until subscription, and every subscriber starts its own scan run.
		return Completable.create(emitter -> {
			scanFilesInternal(context, deleteOnFinish, files, emitter);
		});
	}

	private static void scanFilesInternal(Context context, boolean deleteOnFinish, File[] files, CompletableEmitter emitter) throws Exception {
		ScanClient scanClient = new ScanClient();
		scanClient.startScan(context, deleteOnFinish, () -> completeEmitter(emitter), files);
	}

	/**
	 * Skips the signal once the subscriber has disposed, because the scanner callback can still
	 * arrive later.
	 */
	private static void completeEmitter(CompletableEmitter completableEmitter) {
		if (!completableEmitter.isDisposed()) {
			completableEmitter.onComplete();
		}
	}

	private interface CompletionListener {
		void onCompleted();
	}

	private static class ScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
		private CompletionListener listener;
		private MediaScannerConnection scanner;
		// missing files created only for scanning, removed again when done
		private List<File> createdFiles = new ArrayList<>();
		private Queue<File> pendingFiles;
		private boolean deleteOnFinish = false;

		private ScanClient() {
		}

		private void startScan(Context context, boolean deleteOnFinish, CompletionListener onCompleted, File... files) {
			this.listener = onCompleted;
			if (files != null && files.length != 0) {
				this.pendingFiles = new LinkedList<>();

				// Files are queued last to first, so they are scanned in reverse of the given
				// order.
				for(int i = files.length - 1; i >= 0; --i) {
					this.pendingFiles.add(files[i]);
				}

				this.deleteOnFinish = deleteOnFinish;
				this.scanner = new MediaScannerConnection(context, this);
				this.scanner.connect();
			} else {
				// With no files the client finishes at once; scanner is still null, so only the
				// listener runs.
				this.finish();
			}

		}

		@Override
		public void onMediaScannerConnected() {
			this.scanNext();
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			this.scanNext();
		}

		private void scanNext() {
			if (this.pendingFiles.isEmpty()) {
				this.finish();
			} else {
				File file = this.pendingFiles.poll();
				if (this.deleteOnFinish && !file.exists()) {
					file.mkdir();
					this.createdFiles.add(file);
				}

				// A null MIME type lets the scanner infer the type from the file extension; the
				// reply arrives in onScanCompleted.
				this.scanner.scanFile(file.getPath(), (String)null);
			}

		}

		private void finish() {
			for (File file : this.createdFiles) {
				if (file.exists()) {
					file.delete();
				}
			}

			if (this.scanner != null) {
				this.scanner.disconnect();
			}

			if (this.listener != null) {
				this.listener.onCompleted();
			}

		}
	}
}
