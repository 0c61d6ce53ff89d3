/*
 * Stands in for the crop library's UCrop entry point (the fork the app uses), written from the
 * app's callers: UCrop.of(source, destination).withOptions(options), startUCrop (the swipeable crop
 * screen, com.yalantis.ucrop.UCropActivity, request 69), startGridCrop (GridCropActivity, request
 * 68), and the readers of the crop screens' results. The extra keys are the ones the screens read.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.alrefen.shared.model.ExifData;
import com.yalantis.ucrop.model.AspectRatio;

import java.util.ArrayList;
import java.util.Arrays;

public class UCrop {

    private static final String EXTRA_PREFIX = "com.yalantis.ucrop";

    /** Request codes the home screen tells its results apart by. */
    public static final int REQUEST_CROP = 69;
    public static final int REQUEST_GRID_CROP = 68;
    /** Result code of a crop screen that failed; the Throwable is under {@link #EXTRA_ERROR}. */
    public static final int RESULT_ERROR = 96;

    public static final String EXTRA_INPUT_URI = EXTRA_PREFIX + ".InputUri";
    public static final String EXTRA_OUTPUT_URI = EXTRA_PREFIX + ".OutputUri";
    public static final String EXTRA_OUTPUT_CROP_ASPECT_RATIO = EXTRA_PREFIX + ".CropAspectRatio";
    public static final String EXTRA_OUTPUT_IMAGE_WIDTH = EXTRA_PREFIX + ".ImageWidth";
    public static final String EXTRA_OUTPUT_IMAGE_HEIGHT = EXTRA_PREFIX + ".ImageHeight";
    public static final String EXTRA_OUTPUT_OFFSET_X = EXTRA_PREFIX + ".OffsetX";
    public static final String EXTRA_OUTPUT_OFFSET_Y = EXTRA_PREFIX + ".OffsetY";
    public static final String EXTRA_OUTPUT_SQUARES_COUNT = EXTRA_PREFIX + ".SquaresCount";
    public static final String EXTRA_INPUT_EXTENSION = EXTRA_PREFIX + ".InputExtension";
    public static final String EXTRA_EXIF_INFO_TO_SAVE = EXTRA_PREFIX + ".ExifInfoToSave";
    public static final String EXTRA_ERROR = EXTRA_PREFIX + ".Error";

    private static final String CROP_SCREEN = "com.yalantis.ucrop.UCropActivity";
    private static final String GRID_CROP_SCREEN = "com.yalantis.ucrop.ui.activities.GridCropActivity";

    private final Bundle cropOptionsBundle = new Bundle();

    private UCrop(Uri source, Uri destination) {
        cropOptionsBundle.putParcelable(EXTRA_INPUT_URI, source);
        cropOptionsBundle.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    /** The picture to crop and the Uri the crop is written to. */
    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        cropOptionsBundle.putAll(options.getOptionBundle());
        return this;
    }

    /** Opens the swipeable crop screen; its result comes back with request code 69. */
    public void startUCrop(Activity activity) {
        startUCrop(activity, REQUEST_CROP);
    }

    public void startUCrop(Activity activity, int requestCode) {
        activity.startActivityForResult(getIntent(activity), requestCode);
    }

    /** Opens the grid crop screen; its result comes back with request code 68. */
    public void startGridCrop(Activity activity) {
        startGridCrop(activity, REQUEST_GRID_CROP);
    }

    public void startGridCrop(Activity activity, int requestCode) {
        activity.startActivityForResult(getGridIntent(activity), requestCode);
    }

    /** The Intent that opens the swipeable crop screen with every option as an extra. */
    public Intent getIntent(Context context) {
        return new Intent().setClassName(context, CROP_SCREEN).putExtras(cropOptionsBundle);
    }

    /** The Intent that opens the grid crop screen with every option as an extra. */
    public Intent getGridIntent(Context context) {
        return new Intent().setClassName(context, GRID_CROP_SCREEN).putExtras(cropOptionsBundle);
    }

    /** The Uri of the written crop, or null. */
    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    /** How many squares the crop is split into (2 when the screen did not say). */
    public static int getOutputSquaresCount(Intent intent) {
        return intent.getIntExtra(EXTRA_OUTPUT_SQUARES_COUNT, 2);
    }

    /** The picture's EXIF data that the options carried through the crop screen. */
    public static ExifData getExifInfoToSave(Intent intent) {
        return intent.getParcelableExtra(EXTRA_EXIF_INFO_TO_SAVE);
    }

    /** The input picture's extension that the options carried through the crop screen. */
    public static String getInputExtension(Intent intent) {
        return intent.getStringExtra(EXTRA_INPUT_EXTENSION);
    }

    /** The error of a crop screen that ended with {@link #RESULT_ERROR}, or null. */
    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    /**
     * The crop screens' options, put in the Intent as extras under the keys below.
     */
    public static class Options {

        public static final String EXTRA_COMPRESSION_FORMAT_NAME = EXTRA_PREFIX + ".CompressionFormatName";
        public static final String EXTRA_COMPRESSION_QUALITY = EXTRA_PREFIX + ".CompressionQuality";
        public static final String EXTRA_ALLOWED_GESTURES = EXTRA_PREFIX + ".AllowedGestures";
        public static final String EXTRA_CROP_GRID_ROW_COUNT = EXTRA_PREFIX + ".CropGridRowCount";
        public static final String EXTRA_CROP_GRID_COLUMN_COUNT = EXTRA_PREFIX + ".CropGridColumnCount";
        public static final String EXTRA_TOOL_BAR_COLOR = EXTRA_PREFIX + ".ToolbarColor";
        public static final String EXTRA_STATUS_BAR_COLOR = EXTRA_PREFIX + ".StatusBarColor";
        public static final String EXTRA_UCROP_COLOR_WIDGET_ACTIVE = EXTRA_PREFIX + ".UcropColorWidgetActive";
        public static final String EXTRA_UCROP_WIDGET_COLOR_TOOLBAR = EXTRA_PREFIX + ".UcropToolbarWidgetColor";
        public static final String EXTRA_UCROP_TITLE_TEXT_TOOLBAR = EXTRA_PREFIX + ".UcropToolbarTitleText";
        public static final String EXTRA_ASPECT_RATIO_SELECTED_BY_DEFAULT = EXTRA_PREFIX + ".AspectRatioSelectedByDefault";
        public static final String EXTRA_ASPECT_RATIO_OPTIONS = EXTRA_PREFIX + ".AspectRatioOptions";

        private final Bundle optionBundle = new Bundle();

        public Bundle getOptionBundle() {
            return optionBundle;
        }

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            optionBundle.putString(EXTRA_COMPRESSION_FORMAT_NAME, format.name());
        }

        public void setCompressionQuality(int compressQuality) {
            optionBundle.putInt(EXTRA_COMPRESSION_QUALITY, compressQuality);
        }

        /** The gestures of the scale, rotate and "all" tabs: 0 none, 1 scale, 2 rotate, 3 all. */
        public void setAllowedGestures(int tabScale, int tabRotate, int tabAspectRatio) {
            optionBundle.putIntArray(EXTRA_ALLOWED_GESTURES, new int[]{tabScale, tabRotate, tabAspectRatio});
        }

        /** Inner grid lines across the crop frame (one fewer than the cells). */
        public void setCropGridRowCount(int count) {
            optionBundle.putInt(EXTRA_CROP_GRID_ROW_COUNT, count);
        }

        public void setCropGridColumnCount(int count) {
            optionBundle.putInt(EXTRA_CROP_GRID_COLUMN_COUNT, count);
        }

        public void setToolbarColor(int color) {
            optionBundle.putInt(EXTRA_TOOL_BAR_COLOR, color);
        }

        public void setStatusBarColor(int color) {
            optionBundle.putInt(EXTRA_STATUS_BAR_COLOR, color);
        }

        public void setActiveWidgetColor(int color) {
            optionBundle.putInt(EXTRA_UCROP_COLOR_WIDGET_ACTIVE, color);
        }

        public void setToolbarWidgetColor(int color) {
            optionBundle.putInt(EXTRA_UCROP_WIDGET_COLOR_TOOLBAR, color);
        }

        public void setToolbarTitle(String text) {
            optionBundle.putString(EXTRA_UCROP_TITLE_TEXT_TOOLBAR, text);
        }

        /** The ratios the crop screen offers and the one it starts with. */
        public void setAspectRatioOptions(int selectedByDefault, AspectRatio... aspectRatio) {
            optionBundle.putInt(EXTRA_ASPECT_RATIO_SELECTED_BY_DEFAULT, selectedByDefault);
            optionBundle.putParcelableArrayList(EXTRA_ASPECT_RATIO_OPTIONS, new ArrayList<>(Arrays.asList(aspectRatio)));
        }

        /** The input picture's extension, handed back with the result (UCrop.getInputExtension). */
        public Options withInputExtension(String inputExtension) {
            optionBundle.putString(EXTRA_INPUT_EXTENSION, inputExtension);
            return this;
        }

        /** The picture's EXIF data, handed back with the result (UCrop.getExifInfoToSave). */
        public Options withExifInfoToSave(ExifData exifInfoToSave) {
            optionBundle.putParcelable(EXTRA_EXIF_INFO_TO_SAVE, exifInfoToSave);
            return this;
        }
    }
}
