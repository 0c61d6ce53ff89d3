/*
 * Builds a deferred Completable that, on subscribe, shows a short toast holding one emoji at a
 * random scale and a random offset from the screen center; it does nothing when the glyph check
 * fails.
 */
package com.alrefen.shared.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.widget.Toast;

import io.reactivex.Completable;

import kotlin.random.Random;

public final class ToastKt {
    /**
     * Shows a cupcake emoji toast of random size at a random position on screen, if the device
     * font can draw the glyph.
     */
    public static final Completable showEmojiToast(Context context) {
        Completable completable = Completable.fromAction(() -> {
            if (isEmojiGlyphSupported()) {
                int screenWidth = ResourcesKt.getScreenWidth(context);
                int screenHeight = ResourcesKt.getScreenHeight(context);
                // Half sizes bound the offset because CENTER gravity measures from the middle: on
                // a 1080-wide screen, x falls in [-540, 540).
                int halfScreenWidth = screenWidth / 2;
                int halfScreenHeight = screenHeight / 2;
                CharSequence charSequence = "\uD83E\uDDC1";
                SpannableString spannableString = SpannableString.valueOf(charSequence);
                // The text is scaled from 2.0 to just under 12.36 times, over every UTF-16 unit of
                // the string.
                spannableString.setSpan(new RelativeSizeSpan((float) Random.Default.nextDouble(2.0d, 12.36d)), 0, "\uD83E\uDDC1".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                Toast toast = Toast.makeText(context, spannableString, Toast.LENGTH_SHORT);
                toast.show();
                toast.setGravity(Gravity.CENTER, Random.Default.nextInt(-halfScreenWidth, halfScreenWidth), Random.Default.nextInt(-halfScreenHeight, halfScreenHeight));
                toast.getView().setBackgroundColor(Color.TRANSPARENT);
            }
        });
        return completable;
    }

    private static final boolean isEmojiGlyphSupported() {
        // Paint.hasGlyph exists only from API 23, so older devices report no support.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        try {
            return new Paint().hasGlyph("\uD83E\uDDC1");
        } catch (Exception exception) {
            // Any failure is logged and treated as unsupported.
            timber.log.Timber.e(exception);
            return false;
        }
    }
}
