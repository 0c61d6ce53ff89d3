/*
 * Writes small pictures of coloured bands or blocks, runs the BitmapSplitter operations on them,
 * and checks the tiles by size, colour, file name and EXIF. Whole-file splits are read back from
 * the panorama directory, while the crop operations are checked on bitmaps in memory or on one
 * saved tile.
 */
package com.alrefen.shared.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import androidx.exifinterface.media.ExifInterface;

import com.alrefen.shared.model.ExifData;
import com.alrefen.shared.model.ImageSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class BitmapSplitterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** By the number: the tiles are saved right to left, and a second may pass between them. */
    private static File[] savedTiles() {
        File[] tiles = ImageFileUtils.getPanoramaDir().listFiles();
        // Sorting on the part from the last " (" onward compares only the two-digit number and the
        // extension, so (01) comes before (02) whatever precedes it in the name.
        java.util.Arrays.sort(tiles, java.util.Comparator.comparing((File tile) -> tile.getName().substring(tile.getName().lastIndexOf(" ("))));
        return tiles;
    }

    @Test
    public void splitFileAndSave_writesOnePngTilePerColumn() throws Exception {
        // 31 px wide: 3 tiles of 10 px, the last column is dropped.
        File input = TestImages.write(TestImages.bands(31, 10, Color.RED, Color.GREEN, Color.BLUE),
                new File(context.getCacheDir(), "input.png"), Bitmap.CompressFormat.PNG);
        List<Integer> progress = new ArrayList<>();

        // From Java, the Kotlin callback is a lambda that must return Unit.INSTANCE. The result is
        // the input's size, not the size of a tile.
        ImageSize size = BitmapSplitter.INSTANCE.splitFileAndSave(input.getPath(), 3, Bitmap.CompressFormat.PNG, null,
                context, i -> { progress.add(i); return Unit.INSTANCE; }).blockingGet();

        assertEquals(new ImageSize(31, 10), size);
        // Progress reports tile indices from the right: 2, then 1, then 0.
        assertEquals(java.util.Arrays.asList(2, 1, 0), progress);
        File[] tiles = savedTiles();
        assertEquals(3, tiles.length);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // Names are numbered from 1 left to right, so the first sorted tile is the red one on
            // the left.
            assertTrue(tiles[i].getName(), tiles[i].getName().endsWith(" (0" + (i + 1) + ").png"));
            Bitmap tile = BitmapFactory.decodeFile(tiles[i].getPath());
            assertEquals(10, tile.getWidth());
            assertEquals(10, tile.getHeight());
            // Corners 0,0 and 9,9 both match, so each tile lies inside a single band.
            assertEquals(colors[i], tile.getPixel(0, 0));
            assertEquals(colors[i], tile.getPixel(9, 9));
        }
    }

    @Test
    public void splitFileAndSave_jpegTilesCarryTheExifData() throws Exception {
        File input = TestImages.write(TestImages.bands(40, 20, Color.RED, Color.BLUE),
                new File(context.getCacheDir(), "input.jpg"), Bitmap.CompressFormat.JPEG);
        // Make and the original date are written into the source file first so that
        // fromExifInterface reads them back, and Software is added on top of them.
        ExifInterface source = new ExifInterface(input.getPath());
        source.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        source.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2020:01:02 03:04:05");
        source.saveAttributes();
        ExifData exif = ExifData.fromExifInterface(new ExifInterface(input.getPath())).putTag("Software", "App");

        BitmapSplitter.INSTANCE.splitFileAndSave(input.getPath(), 2, Bitmap.CompressFormat.JPEG, exif, context, null)
                .blockingGet();

        File[] tiles = savedTiles();
        assertEquals(2, tiles.length);
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            assertTrue(tiles[i].getName().endsWith(".jpg"));
            Bitmap tile = BitmapFactory.decodeFile(tiles[i].getPath());
            assertEquals(20, tile.getWidth());
            assertEquals(20, tile.getHeight());
            // JPEG is lossy, so the colour is compared with a tolerance rather than exactly.
            assertTrue(TestImages.near(colors[i], tile.getPixel(10, 10), 24));
            ExifInterface written = new ExifInterface(tiles[i].getPath());
            assertEquals("Maker", written.getAttribute(ExifInterface.TAG_MAKE));
            assertEquals("2020:01:02 03:04:05", written.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
            assertEquals("App", written.getAttribute(ExifInterface.TAG_SOFTWARE));
        }
    }

    @Test
    public void gridCellsAndSquaresAreCutFromTheDecodedPicture() throws Exception {
        // 2 x 2 grid: red | green over blue | yellow, 12 x 8 px.
        int[] pixels = new int[12 * 8];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 12; x++) {
                // In rows 0 to 3, columns 0 to 5 are red and columns 6 to 11 green; rows 4 to 7
                // are blue and yellow in the same way.
                pixels[y * 12 + x] = y < 4 ? (x < 6 ? Color.RED : Color.GREEN) : (x < 6 ? Color.BLUE : Color.YELLOW);
            }
        }
        File input = TestImages.write(Bitmap.createBitmap(pixels, 12, 8, Bitmap.Config.ARGB_8888),
                new File(context.getCacheDir(), "grid.png"), Bitmap.CompressFormat.PNG);
        // Passing -1 for both limits decodes the picture at full size, 12 x 8.
        Bitmap picture = BitmapLoader.instance.decodeBitmap(input.getPath(), -1, -1).blockingGet();

        // Cell 1, 1 of a 2 by 2 grid is the bottom-right one: 12 / 2 = 6 wide, 8 / 2 = 4 high, and
        // all yellow.
        Bitmap cell = BitmapSplitter.INSTANCE.cropGridCellAsync(picture, 1, 1, 2, 2).blockingGet();
        assertEquals(6, cell.getWidth());
        assertEquals(4, cell.getHeight());
        assertEquals(Color.YELLOW, cell.getPixel(0, 0));
        assertEquals(Color.YELLOW, cell.getPixel(5, 3));

        File saved = BitmapSplitter.INSTANCE.saveTileAsync(cell, 4, Bitmap.CompressFormat.PNG).blockingGet();
        // The tile number is padded to two digits.
        assertTrue(saved.getName().endsWith(" (04).png"));
        Bitmap reread = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(6, reread.getWidth());
        assertEquals(Color.YELLOW, reread.getPixel(3, 2));

        // Squares: 3 columns of 4 px, the third is green on top and yellow below.
        Bitmap square = BitmapSplitter.INSTANCE.cropSquareAsync(picture, 2, 3).blockingGet();
        assertEquals(4, square.getWidth());
        // The column keeps the full height, so this piece is 4 x 8.
        assertEquals(8, square.getHeight());
        assertEquals(Color.GREEN, square.getPixel(0, 0));
        assertEquals(Color.YELLOW, square.getPixel(3, 7));
        List<Bitmap> columns = BitmapSplitter.INSTANCE.splitIntoColumnsAsync(picture, 3).blockingGet();
        assertEquals(3, columns.size());
        assertEquals(Color.RED, columns.get(0).getPixel(3, 0));
        // Column 1 starts at x 4, so its x 1 is picture x 5, left of 6, and row 7 is in the lower
        // half, which makes it blue.
        assertEquals(Color.BLUE, columns.get(1).getPixel(1, 7));
    }
}
