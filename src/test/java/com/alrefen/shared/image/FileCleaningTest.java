/*
 * Checks that deleting a list of cache folders in the background removes each folder together with
 * the files in its subfolder, with a null entry in the list. folderWithFiles builds the folders in
 * the Robolectric app's cache directory, and ImageFileUtils.totalSize measures them before and
 * after the deletion.
 */
package com.alrefen.shared.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileCleaningTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds <name>/sub holding two 1000-byte files and returns <name>, so deletion has to go
     * through a nested folder; two such folders total 4000 bytes.
     */
    private File folderWithFiles(String name) throws Exception {
        File folder = new File(new File(context.getCacheDir(), name), "sub");
        // mkdirs returns false when the folder already exists, so each name can be used only once
        // per test.
        assertTrue(folder.mkdirs());
        for (String file : new String[]{"a.jpg", "b.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, file))) {
                out.write(new byte[1000]);
            }
        }
        return folder.getParentFile();
    }

    @Test
    public void deleteFilesAsync_deletesTheFoldersAndTheirFiles() throws Exception {
        File first = folderWithFiles("first");
        File second = folderWithFiles("second");
        // The null sits between the two real folders, so the deletion is expected to reach the
        // second folder past it.
        List<File> folders = new ArrayList<>(Arrays.asList(first, null, second));
        assertEquals(4000, ImageFileUtils.totalSize(Arrays.asList(first, second)));

        // blockingAwait holds the test until the deletion has completed, so the checks below see
        // its result.
        ImageFileUtils.deleteFilesAsync(folders).blockingAwait();

        assertFalse(first.exists());
        assertFalse(second.exists());
        assertEquals(0, ImageFileUtils.totalSize(Arrays.asList(first, second)));
    }
}
