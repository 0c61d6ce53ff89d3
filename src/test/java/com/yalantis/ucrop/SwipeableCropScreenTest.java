/*
 * Drives UCropActivity through the swipeable flow under Robolectric. It builds the crop Intent
 * with UCrop.Options, turns the ratio picker, crops, opens PreviewSwipeableActivity, confirms, and
 * checks what comes back to the caller. The Rx IO scheduler is replaced with trampoline so
 * background work runs inline, and idle() drains the main looper after each step so posted work
 * has finished before the asserts. tearDown resets the Rx plugins so the replacement doesn't carry
 * into other tests.
 */
package com.yalantis.ucrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.alrefen.shared.image.SettingsStore;
import com.alrefen.shared.model.ExifData;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.ui.activities.PreviewSwipeableActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The crop screen UCrop.startUCrop opens: pick N, crop to N:1, preview the N slices, confirm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SwipeableCropScreenTest {

    @After
    public void tearDown() {
        // Undoes the scheduler replacement each test makes, since RxJavaPlugins is global.
        RxJavaPlugins.reset();
    }

    @Test
    public void picksNCropsToNToOneAndReturnsTheConfirmedCrop() throws IOException {
        // Trampoline runs IO work on the calling thread, so loading and cropping finish inside the
        // calls that start them.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        File input = new File(RuntimeEnvironment.getApplication().getCacheDir(), "input.jpg");
        int[] pixels = new int[900 * 200];
        for (int i = 0; i < pixels.length; i++) {
            // The red channel rises from left to right, so the 900 x 200 picture (4.5:1) isn't one
            // flat colour.
            pixels[i] = Color.rgb((i % 900) * 255 / 900, 90, 160);
        }
        try (FileOutputStream out = new FileOutputStream(input)) {
            Bitmap.createBitmap(pixels, 900, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        File output = new File(input.getParent(), "crop.jpg");
        // The options MainActivity.startSwipeableCrop gives: 2:1 .. 10:1, 3:1 selected, N - 1 grid columns.
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);
        AspectRatio[] ratios = new AspectRatio[9];
        for (int n = 2; n <= 10; n++) {
            // Index n - 2 holds n:1, so index 0 is 2:1, index 1 (the default below) is 3:1, and
            // index 8 is 10:1.
            ratios[n - 2] = new AspectRatio(String.valueOf(n), n, 1);
        }
        options.setAspectRatioOptions(1, ratios);
        // Two columns match the default 3:1, which is N - 1 for N = 3.
        options.setCropGridColumnCount(2);
        options.setCropGridRowCount(0);
        options.setAllowedGestures(1, 3, 1);
        options.withInputExtension("jpg");
        options.withExifInfoToSave(new ExifData().putTag("Make", "Maker"));
        Intent cropIntent = UCrop.of(Uri.fromFile(input), Uri.fromFile(output)).withOptions(options).getIntent(RuntimeEnvironment.getApplication());

        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, cropIntent).setup().visible().get();
        idle();
        UCropView cropView = crop.findViewById(R.id.uCropView);
        // Right after loading, the grid still shows the default 3:1 choice.
        assertEquals(2, cropView.getOverlayView().getCropGridColumnCount());
        // The user turns the picker to "4".
        ReflectionHelpers.callInstanceMethod(crop.findViewById(R.id.ucrop_aspect_ratio_picker), "setValueInternal",
                ClassParameter.from(int.class, 2), ClassParameter.from(boolean.class, true));
        // Index 2 is 4:1, and the grid now shows 3 columns (N - 1 for N = 4), so the grid follows
        // the picked ratio.
        assertEquals(3, cropView.getOverlayView().getCropGridColumnCount());
        // The check mark writes the crop to the output file and starts the preview for a result.
        shadowOf(crop).clickMenuItem(R.id.ucrop_menu_crop);
        idle();

        Intent previewIntent = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(PreviewSwipeableActivity.class.getName(), previewIntent.getComponent().getClassName());
        // The slice count travels to the preview in its Intent.
        assertEquals(4, PreviewSwipeableActivity.Companion.getSquaresCount(previewIntent));
        Bitmap written = BitmapFactory.decodeFile(output.getPath());
        // The written crop keeps the picked 4:1 ratio within 0.05, for example 800 x 200 from the
        // 900 x 200 input.
        assertEquals(4f, written.getWidth() / (float) written.getHeight(), 0.05f);

        PreviewSwipeableActivity preview = Robolectric.buildActivity(PreviewSwipeableActivity.class, previewIntent).setup().visible().get();
        idle();
        // The preview shows one page per slice.
        assertEquals(4, ((ViewPager) preview.findViewById(R.id.viewPager)).getAdapter().getCount());
        shadowOf(preview).clickMenuItem(R.id.menu_crop);
        ShadowActivity shadowPreview = shadowOf(preview);
        assertEquals(Activity.RESULT_OK, shadowPreview.getResultCode());
        // Confirming stores the slice count and a ratio of 1, which is one square slice.
        assertEquals(4, SettingsStore.INSTANCE.getStickyImageOptionsLastSwipeableSlices());
        assertEquals(1f, SettingsStore.INSTANCE.getStickyImageOptionsLastSwipeableAspectRatio(), 0.001f);

        // Robolectric doesn't pass results between activities, so the preview's result is handed
        // to the crop screen by hand.
        shadowOf(crop).receiveResult(previewIntent, Activity.RESULT_OK, shadowPreview.getResultIntent());
        // An OK from the preview ends the crop screen, which returns the output Uri, the slice
        // count, and the extension and EXIF given in the options.
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        assertEquals(Uri.fromFile(output), UCrop.getOutput(result));
        assertEquals(4, UCrop.getOutputSquaresCount(result));
        assertEquals("jpg", UCrop.getInputExtension(result));
        assertEquals("Maker", UCrop.<ExifData>getExifInfoToSave(result).getTag("Make"));
    }

    @Test
    public void backFromThePreviewKeepsTheCropScreenOpen() throws IOException {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        File input = new File(RuntimeEnvironment.getApplication().getCacheDir(), "input.png");
        try (FileOutputStream out = new FileOutputStream(input)) {
            // An all-zero pixel array makes a transparent 3:1 picture, which is enough since only
            // the slice count is checked.
            Bitmap.createBitmap(new int[300 * 100], 300, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UCrop.Options options = new UCrop.Options();
        // Index 0, 2:1, is selected, so each crop gives 2 slices.
        options.setAspectRatioOptions(0, new AspectRatio("2", 2, 1), new AspectRatio("3", 3, 1));
        options.withInputExtension("png");
        options.withExifInfoToSave(new ExifData());
        Intent cropIntent = UCrop.of(Uri.fromFile(input), Uri.fromFile(new File(input.getParent(), "crop.png")))
                .withOptions(options).getIntent(RuntimeEnvironment.getApplication());
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, cropIntent).setup().visible().get();
        idle();
        shadowOf(crop).clickMenuItem(R.id.ucrop_menu_crop);
        idle();
        Intent previewIntent = shadowOf(crop).getNextStartedActivityForResult().intent;

        // A cancel with no data stands for Back pressed in the preview.
        shadowOf(crop).receiveResult(previewIntent, Activity.RESULT_CANCELED, null);
        assertFalse(crop.isFinishing());
        shadowOf(crop).clickMenuItem(R.id.ucrop_menu_crop);
        idle();
        // A second crop opens the preview again with the same 2 slices, so the screen still works
        // after the return.
        assertEquals(2, PreviewSwipeableActivity.Companion.getSquaresCount(shadowOf(crop).getNextStartedActivityForResult().intent));
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which Robolectric otherwise holds back.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
