package com.alrefen.shared.image;

import com.alrefen.shared.model.ExifData;

import app.util.collections.k;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public final class ExifHelper {
    public static final ExifHelper instance = new ExifHelper();

    private ExifHelper() {
    }

    /**
     * Nothing is read until subscription; an IOException thrown while building the object from
     * path surfaces as an error of the returned value.
     */
    public final a.b.n<androidx.e.a.a_2> loadExifAsync(final String path) {
        k.b(path, "path");
        a.b.n<androidx.e.a.a_2> single = a.b.n.b(new Callable<androidx.e.a.a_2>() {
            @Override
            public final androidx.e.a.a_2 call() throws IOException {
                return instance.createExifInterface(path);
            }
        });
        k.a(single, "Single.fromCallable { getExifInterface(path) }");
        return single;
    }

    private final androidx.e.a.a_2 createExifInterface(String str) throws IOException {
        return new androidx.e.a.a_2(str);
    }

    /**
     * The object is built from newFile's own path, and exifData is written into it, not into any
     * source file.
     */
    public final a.b.a_2 saveExifToFile(final ExifData exifData, File newFile) {
        k.b(newFile, "newFile");
        String path = newFile.getPath();
        k.a((Object) path, "newFile.path");
        a.b.a_2 completable = loadExifAsync(path).b((a.b.e.f_2) new a.b.e.f_2() {
            @Override
            public Object apply(Object o) {
                androidx.e.a.a_2 it = (androidx.e.a.a_2) o;
                k.b(it, "it");
                return instance.saveExifInterface(exifData, it);
            }
        });
        k.a((Object) completable, "getExifInterfaceSingle(n…ble(exifInfoToSave, it) }");
        return completable;
    }

    /**
     * A null exifData, or a null from writeToExifAsync, falls back to a.b.a_2.a() so callers never
     * receive null.
     */
    public final a.b.a_2 saveExifInterface(ExifData exifData, androidx.e.a.a_2 newExif) {
        k.b(newExif, "newExif");
        a.b.a_2 written = exifData != null ? exifData.writeToExifAsync(newExif) : null;
        if (written == null) {
            a.b.a_2 complete = a.b.a_2.a();
            k.a((Object) complete, "Completable.complete()");
            return complete;
        }
        return written;
    }
}
