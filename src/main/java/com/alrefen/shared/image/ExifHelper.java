/*
 * Reads EXIF metadata from image files and hands a file's metadata to supplied ExifData for
 * writing, both as deferred Rx work on the shared singleton. Saving first loads the target file's
 * own ExifInterface, then passes it to ExifData, whose returned Completable does the writing.
 */
package com.alrefen.shared.image;

import com.alrefen.shared.model.ExifData;

import kotlin.jvm.internal.Intrinsics;

import androidx.exifinterface.media.ExifInterface;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public final class ExifHelper {
    public static final ExifHelper instance = new ExifHelper();

    private ExifHelper() {
    }

    /**
     * The ExifInterface constructor reads the file only when subscribed; a missing or unreadable
     * file reaches the subscriber as an IOException through onError.
     */
    public final Single<ExifInterface> loadExifAsync(final String path) {
        Intrinsics.checkParameterIsNotNull(path, "path");
        Single<ExifInterface> single = Single.fromCallable(new Callable<ExifInterface>() {
            @Override
            public final ExifInterface call() throws IOException {
                return instance.createExifInterface(path);
            }
        });
        Intrinsics.checkExpressionValueIsNotNull(single, "Single.fromCallable { getExifInterface(path) }");
        return single;
    }

    private final ExifInterface createExifInterface(String path) throws IOException {
        return new ExifInterface(path);
    }

    /**
     * newFile must already exist as a readable image, because its EXIF is loaded before anything
     * is written; that load runs, and can fail, even when exifData is null.
     */
    public final Completable saveExifToFile(final ExifData exifData, File newFile) {
        Intrinsics.checkParameterIsNotNull(newFile, "newFile");
        String path = newFile.getPath();
        Intrinsics.checkExpressionValueIsNotNull(path, "newFile.path");
        Completable completable = loadExifAsync(path).flatMapCompletable(new Function<ExifInterface, Completable>() {
            @Override
            public Completable apply(ExifInterface it) {
                Intrinsics.checkParameterIsNotNull(it, "it");
                return instance.saveExifInterface(exifData, it);
            }
        });
        Intrinsics.checkExpressionValueIsNotNull(completable, "getExifInterfaceSingle(n…ble(exifInfoToSave, it) }");
        return completable;
    }

    /**
     * A null exifData, or a null from writeToExifAsync, falls back to an empty Completable so callers never
     * receive null.
     */
    public final Completable saveExifInterface(ExifData exifData, ExifInterface newExif) {
        Intrinsics.checkParameterIsNotNull(newExif, "newExif");
        Completable written = exifData != null ? exifData.writeToExifAsync(newExif) : null;
        if (written == null) {
            Completable complete = Completable.complete();
            Intrinsics.checkExpressionValueIsNotNull(complete, "Completable.complete()");
            return complete;
        }
        return written;
    }
}
