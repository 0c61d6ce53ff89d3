/*
 * Builds file names and locations for saved photos and cache images, deletes and measures files
 * and directories, and maps image extensions to Bitmap compression formats. Saved photos go into a
 * PanoramaCrop folder under the public Pictures directory and cache images into the app's external
 * cache directory; both lookups return null when the folder cannot be made. Extension handling
 * settles on two strings, "png" and "jpg", and formatFromExtension builds on normalizeExtension.
 * Deletion helpers share deleteRecursively and come in blocking and deferred Rx forms.
 */
package com.alrefen.shared.image;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ImageFileUtils {
    /**
     * Entries are matched with equalsIgnoreCase, so any one spelling covers its case variants;
     * HEIC counts as an image here even though normalizeExtension turns it into "jpg".
     */
    private static final String[] IMAGE_EXTENSIONS = {"png", ".png", "PNG", ".PNG", "jpg", ".jpg", "jpeg", ".jpeg", "JPG", ".JPG", "JPEG", ".JPEG", "heic", ".heic", "HEIC", ".HEIC"};

    /**
     * Names follow PC_ddMMyyyy_HHmmss (NN).ext in the default locale; index 7 becomes "07" while
     * 123 stays "123". Returns null when the folder cannot be created.
     */
    public static File createPhotoFile(int index, String extension) {
        DecimalFormat decimalFormat = new DecimalFormat("#00");
        return getPanoramaFile("PC_" + new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime()) + " (" + decimalFormat.format(index) + ")." + extension);
    }

    public static File getPanoramaFile(String fileName) {
        File panoramaDir = getPanoramaDir();
        if (panoramaDir.exists() || panoramaDir.mkdirs()) {
            return new File(panoramaDir.getPath() + File.separator + fileName);
        }
        return null;
    }

    public static File getPanoramaDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PanoramaCrop");
    }

    public static File getCacheFile(String fileName, Context context) {
        File externalCacheDir = context.getExternalCacheDir();
        File absoluteFile = externalCacheDir != null ? externalCacheDir.getAbsoluteFile() : null;
        if (absoluteFile == null) {
            timber.log.Timber.e("MediaStore is null");
            return null;
        } else if (!absoluteFile.exists() && !absoluteFile.mkdirs()) {
            return null;
        } else {
            return new File(absoluteFile.getPath() + File.separator + fileName);
        }
    }

    /**
     * Example: "scan", 3, "jpg" gives "PC_scan (03).jpg" in the external cache directory.
     */
    public static File getNumberedCacheFile(String fileName, int index, String extension, Context context) {
        return getCacheFile("PC_" + fileName + " (" + new DecimalFormat("#00").format(index) + ")." + extension, context);
    }

    public static Completable clearCacheAsync(final Context context) {
        // clearCache runs only on subscription, on the subscribing thread.
        return Completable.fromAction(() -> {
            clearCache(context);
        });
    }

    private static void clearCache(Context context) throws Exception {
        clearCacheDirs(context);
    }

    public static void clearCacheDirs(Context context) {
        // Any exception is caught and ignored; one thrown while clearing the internal cache also
        // skips the external cache.
        try {
            deleteRecursively(context.getCacheDir());
            deleteRecursively(context.getExternalCacheDir());
        } catch (Exception e) {
        }
    }

    /**
     * Deletes children depth first, since a directory must be empty before delete succeeds; the
     * first failed child stops the walk and returns false, leaving the remaining entries. A null
     * or missing path also gives false.
     */
    public static boolean deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            for (String childName : file.list()) {
                if (!deleteRecursively(new File(file, childName))) {
                    return false;
                }
            }
            return file.delete();
        } else if (file != null && file.isFile()) {
            return file.delete();
        } else {
            return false;
        }
    }

    public static Single<Boolean> deleteRecursivelyAsync(final File mainDir) {
        return Single.fromCallable(() -> deleteRecursivelyResult(mainDir));
    }

    private static Boolean deleteRecursivelyResult(File mainDir) throws Exception {
        return deleteRecursively(mainDir);
    }

    public static Completable deleteFilesAsync(List<File> list) {
        // Removes nulls from the caller's list itself, at call time rather than on subscription,
        // so the list must allow removal.
        list.removeAll(Collections.singleton(null));
        // Each file is deleted in turn on subscription, and ignoreElements drops its boolean
        // result, so the Completable completes even when deletions fail.
        return Observable.just(list).map(files -> passThrough(files)).flatMapIterable(files -> (List<File>) files).map(ImageFileUtils::deleteRecursively).ignoreElements();
    }

    public static long totalSizeOf(File... files) {
        return totalSize(Arrays.asList(files));
    }

    /**
     * Only existing directories are measured; plain files in the list add nothing.
     */
    public static long totalSize(List<File> list) {
        long total = 0;
        for (File file : list) {
            if (file != null && file.exists() && file.isDirectory()) {
                total += directorySize(file);
            }
        }
        return total;
    }

    public static long directorySize(File dir) {
        long size = 0;
        if (dir != null) {
            File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (file.isFile()) {
                        size += file.length();
                    } else {
                        size += directorySize(file);
                    }
                }
            }
        }
        return size;
    }

    public static String formatExtension(Bitmap.CompressFormat format) {
        // CompressFormat names are upper case, so PNG gives "png", JPEG gives "jpg", and WEBP is
        // logged and also gives "jpg".
        return normalizeExtension(format.name());
    }

    public static Bitmap.CompressFormat formatFromExtension(String str) {
        String normalizeExtension = normalizeExtension(str);
        int index = -1;
        int hashCode = normalizeExtension.hashCode();
        // The hash checks only pre-select and the equals call decides. Only "png" reaches index 0
        // and yields PNG; "jpg" and every other value yield JPEG. Example: ".PNG" gives PNG, and
        // "webp" gives JPEG after a log line.
        if (hashCode != 105441) {
            if (hashCode == 111145 && normalizeExtension.equals("png")) {
                index = 0;
            }
        } else if (normalizeExtension.equals("jpg")) {
            index = 2;
        }
        return index != 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
    }

    public static String getFileExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            timber.log.Timber.e("path is empty");
            return "";
        }
        // Character 46 is '.'; a path with no dot, or whose only dot is at index 0 as in ".png",
        // gives "". Example: "a/b.jpg" gives "jpg".
        int dotIndex = path.lastIndexOf(46);
        return dotIndex > 0 ? path.substring(dotIndex + 1) : "";
    }

    public static boolean isImageExtension(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return false;
        }
        for (String knownExtension : IMAGE_EXTENSIONS) {
            if (knownExtension.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        timber.log.Timber.e("Image extension not recognized: %s", extension);
        return false;
    }

    // Anything that is not a PNG extension falls back to "jpg"
    public static String normalizeExtension(String extension) {
        switch (extension) {
            case "png":
            case ".png":
            case "PNG":
            case ".PNG":
                return "png";
            case "jpg":
            case ".jpg":
            case "jpeg":
            case ".jpeg":
            case "JPG":
            case ".JPG":
            case "JPEG":
            case ".JPEG":
                // JPEG spellings leave the switch without logging and reach the shared "jpg"
                // return.
                break;
            default:
                timber.log.Timber.e("Image extension not recognized: %s", extension);
                break;
        }
        return "jpg";
    }

    public static boolean isJpegPath(String path) {
        // Matches the substring anywhere in the lowercased path, not only at the end, so
        // "/jpgs/a.png" counts as JPEG.
        return !TextUtils.isEmpty(path) && (path.toLowerCase().contains("jpg") || path.toLowerCase().contains("jpeg"));
    }

    private static List passThrough(List list) throws Exception {
        return list;
    }
}
