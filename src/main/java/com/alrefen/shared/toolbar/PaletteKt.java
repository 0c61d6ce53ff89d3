package com.alrefen.shared.toolbar;

import android.graphics.Bitmap;

import androidx.palette.graphics.Palette;

import io.reactivex.Single;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class PaletteKt {
    public static final Single<Palette> generatePalette(Bitmap bitmap) {
        // fromCallable defers generation until subscription, and each subscriber runs it again on
        // the scheduler it subscribes on.
        Single<Palette> single = Single.fromCallable(() -> Palette.from(bitmap).generate());
        return single;
    }

    /**
     * Extracts primary & secondary colors in a form of a pair of swatches, falling back to a
     * second pair of swatches when both of the first are missing. Returns null unless both
     * swatches of the chosen pair are present.
     */
    public static final Pair<Palette.Swatch, Palette.Swatch> toSwatchPair(Palette palette) {
        Palette.Swatch primarySwatch = palette.getVibrantSwatch();
        Palette.Swatch swatch = palette.getDarkVibrantSwatch();
        // The second pair is used only when both of the first are null. If just one is missing,
        // there is no fallback and the result is null.
        if (primarySwatch == null && swatch == null) {
            primarySwatch = palette.getMutedSwatch();
            swatch = palette.getDarkMutedSwatch();
        }
        Pair<Palette.Swatch, Palette.Swatch> pair = (primarySwatch == null || swatch == null) ? null : TuplesKt.to(primarySwatch, swatch);
        return pair;
    }

    public static final Palette.Swatch getPrimarySwatch(Palette palette) {
        Pair<Palette.Swatch, Palette.Swatch> swatchPair = toSwatchPair(palette);
        // Null when no complete swatch pair exists.
        if (swatchPair != null) {
            return swatchPair.getSecond();
        }
        return null;
    }
}
