/*
 * End-to-end tests of the swipeable job from MainActivity. The picker's result opens the crop
 * screen, the crop or preview result comes back, and home saves N square tiles to the panorama
 * folder. Results between activities are forwarded by hand with receiveResult, since Robolectric
 * doesn't deliver them. setUp runs IO work inline and builds a fresh home activity for each test,
 * and tearDown undoes the scheduler swap. The last test checks that the preview pager adapter
 * refreshes pages it has already shown.
 */
package com.yalantis.ucrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;

import com.alrefen.shared.image.ImageFileUtils;
import com.alrefen.shared.image.SettingsStore;
import com.alrefen.shared.model.ExifData;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.yalantis.ucrop.adapters.PreviewImagesPagerAdapter;
import com.yalantis.ucrop.ui.activities.PreviewSwipeableActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import pt.muffin.instapanorama.activities.MainActivity;

/** The swipeable job: home -> crop screen (N:1) -> preview of the N slices -> N square files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SwipeableTest {
    /**
     * The request code home uses for the swipeable crop screen; startCropFromHome asserts it.
     */
    private static final int REQUEST_SWIPEABLE_CROP = 69;

    private MainActivity home;

    @Before
    public void setUp() {
        // IO work then runs on the calling thread, so saving tiles ends within the receiveResult
        // and idle calls.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void threeToOneCropGivesThreeSquareFilesLeftToRightWithTheExif() throws IOException {
        // A 3:1 crop whose colour changes along both axes, so each slice's place shows in its pixels.
        int[] pixels = new int[300 * 100];
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 300; x++) {
                // Red follows x, green follows y, and blue steps at x = 100 and 200, so each third
                // differs and a tile's place shows in its pixels; for example x = 150, y = 0 gives
                // red 127, green 0, blue 140.
                pixels[y * 300 + x] = Color.rgb(x * 255 / 299, y * 255 / 99, x < 100 ? 40 : x < 200 ? 140 : 240);
            }
        }
        File crop = write(Bitmap.createBitmap(pixels, 300, 100, Bitmap.Config.ARGB_8888), new File(home.getCacheDir(), "crop.jpg"));
        // The expected pixels come from the decoded JPEG, so the comparison is against the lossy
        // file and not the source array.
        Bitmap cropDecoded = BitmapFactory.decodeFile(crop.getPath());
        ExifData exif = new ExifData().putTag(ExifInterface.TAG_MAKE, "Maker").putTag(ExifInterface.TAG_MODEL, "Model 1");

        Intent request = new Intent(home, UCropActivity.class);
        home.startActivityForResult(request, REQUEST_SWIPEABLE_CROP);
        // Home gets the result the crop screen would send: output Uri, 3 slices, EXIF and
        // extension.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(crop))
                .putExtra(UCrop.EXTRA_OUTPUT_SQUARES_COUNT, 3)
                .putExtra(UCrop.EXTRA_EXIF_INFO_TO_SAVE, exif)
                .putExtra(UCrop.EXTRA_INPUT_EXTENSION, "jpg"));
        idle();

        File[] tiles = savedTiles();
        assertEquals(3, tiles.length);
        for (int i = 0; i < 3; i++) {
            // Sorted by their " (0n)" suffix, tile i must end in " (0i+1).jpg", so (01) is the
            // leftmost slice.
            assertTrue(tiles[i].getName(), tiles[i].getName().endsWith(" (0" + (i + 1) + ").jpg"));
            Bitmap tile = BitmapFactory.decodeFile(tiles[i].getPath());
            // The 300 x 100 crop split into 3 gives 100 x 100 tiles.
            assertEquals(100, tile.getWidth());
            assertEquals(100, tile.getHeight());
            for (int y = 5; y < 100; y += 30) {
                for (int x = 5; x < 100; x += 30) {
                    // Samples at 5, 35, 65 and 95 on each axis; pixel (x, y) of tile i must match
                    // (i * 100 + x, y) of the crop, which proves left-to-right order.
                    int expected = cropDecoded.getPixel(i * 100 + x, y);
                    assertTrue("tile " + i + " at " + x + "," + y, near(expected, tile.getPixel(x, y)));
                }
            }
            // Each tile carries the EXIF tags passed in the result.
            ExifInterface saved = new ExifInterface(tiles[i].getPath());
            assertEquals("Maker", saved.getAttribute(ExifInterface.TAG_MAKE));
            assertEquals("Model 1", saved.getAttribute(ExifInterface.TAG_MODEL));
        }
        // Saving ends with a dialog shown on home.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cancellingAtTheCropScreenReturnsHomeWithTheCacheCleared() throws IOException {
        // A 600 x 200 picture, that is 3:1.
        Intent cropIntent = startCropFromHome(picture(600, 200));
        // A stray file in the external cache; cancelling must delete it.
        File leftOver = new File(home.getExternalCacheDir(), "left-over.png");
        write(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), leftOver);

        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, cropIntent).setup().get();
        idle();
        // Back at the crop screen: it ends cancelled and its result reaches home.
        crop.onBackPressed();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        // The crop screen's cancel result is forwarded to home, which clears the cache and saves
        // nothing.
        shadowOf(home).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();

        assertFalse(leftOver.exists());
        assertEquals(0, savedTiles().length);
    }

    @Test
    public void swipeableJobFromHome() throws IOException {
        Intent cropIntent = startCropFromHome(picture(600, 200));
        // Home opens UCropActivity for the swipeable mode.
        assertEquals(UCropActivity.class.getName(), cropIntent.getComponent().getClassName());

        // The picture's own ratio (3:1) picks 3 slices; the check mark crops and opens the preview.
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, cropIntent).setup().visible().get();
        idle();
        shadowOf(crop).clickMenuItem(R.id.ucrop_menu_crop);
        idle();
        Intent previewIntent = shadowOf(crop).getNextStartedActivityForResult().intent;
        PreviewSwipeableActivity preview = Robolectric.buildActivity(PreviewSwipeableActivity.class, previewIntent).setup().visible().get();
        idle();
        // The preview's confirm ends the crop screen, and its result goes home.
        shadowOf(preview).clickMenuItem(R.id.menu_crop);
        // The preview's result goes to the crop screen, and the crop screen's result then goes to
        // home.
        shadowOf(crop).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(home).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();

        File[] tiles = savedTiles();
        assertEquals(3, tiles.length);
        for (File tile : tiles) {
            Bitmap bitmap = BitmapFactory.decodeFile(tile.getPath());
            // A 600 x 200 picture cut into 3 gives 200 x 200 tiles.
            assertEquals(200, bitmap.getWidth());
            assertEquals(200, bitmap.getHeight());
        }
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // The remembered ratio (a premium option) is one slice's: 3:1 and 6:1 pictures propose 3 and 6.
        SettingsStore.INSTANCE.setLoadLastStickyImageOptionsSwipeableAspectRatio(true);
        try {
            // The extra holds an index into the 2:1-first ratio list, so N:1 is N - 2: the 3:1
            // picture gives 1 and the 6:1 picture gives 4.
            assertEquals(3 - 2, startCropFromHome(picture(600, 200)).getIntExtra(UCrop.Options.EXTRA_ASPECT_RATIO_SELECTED_BY_DEFAULT, -1));
            assertEquals(6 - 2, startCropFromHome(picture(1200, 200)).getIntExtra(UCrop.Options.EXTRA_ASPECT_RATIO_SELECTED_BY_DEFAULT, -1));
        } finally {
            // SettingsStore is a singleton, so the option is switched back off even if an assert
            // fails.
            SettingsStore.INSTANCE.setLoadLastStickyImageOptionsSwipeableAspectRatio(false);
        }
    }

    /** The picker hands home a picture for the swipeable mode; returns the crop screen's Intent. */
    private Intent startCropFromHome(File picture) {
        ChosenImage chosen = new ChosenImage();
        chosen.setOriginalPath(picture.getPath());
        chosen.setDisplayName(picture.getName());
        chosen.setRequestId(1234);
        // inJustDecodeBounds reads only the size into outWidth and outHeight, without decoding
        // pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), bounds);
        chosen.setWidth(bounds.outWidth);
        chosen.setHeight(bounds.outHeight);
        // Home handles the list as the picker's result and starts the crop screen for a result.
        home.onImagesChosen(Collections.singletonList(chosen));
        idle();
        // Takes the crop screen request home started, so its Intent can open UCropActivity.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(REQUEST_SWIPEABLE_CROP, started.requestCode);
        return started.intent;
    }

    private File picture(int width, int height) throws IOException {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb((i % width) * 255 / width, 90, 160);
        }
        // Every call writes to the same picture.jpg, so a new picture replaces the previous one.
        File file = new File(home.getExternalFilesDir(null), "picture.jpg");
        return write(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), file);
    }

    private static File write(Bitmap bitmap, File file) throws IOException {
        // The external directories may not exist yet under Robolectric.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The format comes from the file name: .png writes PNG, and any other name writes
            // JPEG.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private static File[] savedTiles() {
        // listFiles returns null when the folder doesn't exist, which counts as no tiles.
        File[] tiles = ImageFileUtils.getPanoramaDir().listFiles();
        if (tiles == null) {
            return new File[0];
        }
        // By the number: the tiles are saved right to left, and a second may pass between them.
        Arrays.sort(tiles, java.util.Comparator.comparing((File tile) -> tile.getName().substring(tile.getName().lastIndexOf(" ("))));
        return tiles;
    }

    /** Each colour channel within JPEG's error. */
    private static boolean near(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            // Allows up to 24 per colour channel for JPEG error; alpha (shift 24) isn't compared.
            if (Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) > 24) {
                return false;
            }
        }
        return true;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void previewPagesShownAlready_takeNewImages() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(host);
        // The colour callback does nothing here, since only the page bitmaps are checked.
        PreviewImagesPagerAdapter adapter = new PreviewImagesPagerAdapter(color -> Unit.INSTANCE);
        // A 200 x 100 bitmap cut into 2 gives 100-wide slices, which page 0 shows once laid out.
        adapter.updateImages(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), 2, true);
        pager.setAdapter(adapter);
        host.setContentView(pager);
        idle();
        assertEquals(100, ((SubsamplingScaleImageView) pager.getChildAt(0)).getSWidth());

        // A 600 x 300 bitmap in 2 gives 300-wide slices, and every page already in the pager must
        // switch to them.
        adapter.updateImages(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888), 2, true);
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertEquals(300, ((SubsamplingScaleImageView) pager.getChildAt(i)).getSWidth());
        }
    }
}
