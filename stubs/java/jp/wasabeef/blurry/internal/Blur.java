// Stand-in for Blurry's internal Blur (the served Blurry 4.x hides it): a small real blur worked
// out on the pixels (getPixels/setPixels): the picture is downsampled by the sampling factor
// (each output pixel the mean of its sampling x sampling block), the factor's colour is laid over
// it keeping each pixel's alpha, a box blur of the radius runs across and then down (edges
// clamped), and the result is scaled back up to width x height.
package jp.wasabeef.blurry.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public final class Blur {

    private Blur() {
    }

    /**
     * The context is ignored in this stub, and the blur is a two-pass box blur worked out on the
     * pixels, unlike Blurry, which uses the context for a RenderScript blur and falls back to a
     * stack blur.
     */
    public static Bitmap of(Context context, Bitmap source, BlurFactor factor) {
        int sampling = Math.max(1, factor.sampling);
        int srcW = source.getWidth();
        int srcH = source.getHeight();
        int[] src = new int[srcW * srcH];
        source.getPixels(src, 0, srcW, 0, 0, srcW, srcH);

        // Downsample: the mean of each block of the source that falls into one small pixel.
        int w = Math.max(1, factor.width / sampling);
        // A width or height that divides down to zero is raised to one pixel in this stub, unlike
        // Blurry, which returns null for it.
        int h = Math.max(1, factor.height / sampling);
        int[] small = new int[w * h];
        for (int y = 0; y < h; y++) {
            int y0 = y * srcH / h;
            int y1 = Math.max(y0 + 1, (y + 1) * srcH / h);
            for (int x = 0; x < w; x++) {
                int x0 = x * srcW / w;
                int x1 = Math.max(x0 + 1, (x + 1) * srcW / w);
                long a = 0, r = 0, g = 0, b = 0;
                for (int sy = y0; sy < y1; sy++) {
                    for (int sx = x0; sx < x1; sx++) {
                        int c = src[sy * srcW + sx];
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                    }
                }
                int n = (y1 - y0) * (x1 - x0);
                small[y * w + x] = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }

        // The colour over each pixel (source-atop): mixed in by its alpha, the pixel's alpha kept.
        int ca = Color.alpha(factor.color);
        if (ca != 0) {
            for (int i = 0; i < small.length; i++) {
                int c = small[i];
                small[i] = (c & 0xff000000)
                        | mix((c >> 16) & 0xff, Color.red(factor.color), ca) << 16
                        | mix((c >> 8) & 0xff, Color.green(factor.color), ca) << 8
                        | mix(c & 0xff, Color.blue(factor.color), ca);
            }
        }

        if (factor.radius > 0) {
            small = boxBlur(small, w, h, factor.radius, true);
            small = boxBlur(small, w, h, factor.radius, false);
        }

        // Back up to the asked size (nearest pixel).
        int outW = Math.max(1, factor.width);
        int outH = Math.max(1, factor.height);
        int[] out = new int[outW * outH];
        for (int y = 0; y < outH; y++) {
            int sy = Math.min(h - 1, y * h / outH);
            for (int x = 0; x < outW; x++) {
                out[y * outW + x] = small[sy * w + Math.min(w - 1, x * w / outW)];
            }
        }
        Bitmap blurred = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        blurred.setPixels(out, 0, outW, 0, 0, outW, outH);
        return blurred;
    }

    private static int mix(int channel, int colorChannel, int colorAlpha) {
        return (colorChannel * colorAlpha + channel * (255 - colorAlpha)) / 255;
    }

    // Mean of the 2 * radius + 1 pixels around each one along rows (or columns), edges clamped.
    private static int[] boxBlur(int[] in, int w, int h, int radius, boolean alongRows) {
        int[] out = new int[in.length];
        int lines = alongRows ? h : w;
        int length = alongRows ? w : h;
        int step = alongRows ? 1 : w;
        int n = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = alongRows ? line * w : line;
            long a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int c = in[start + clamp(k, length) * step];
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
                int add = in[start + clamp(i + radius + 1, length) * step];
                int remove = in[start + clamp(i - radius, length) * step];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                b += (add & 0xff) - (remove & 0xff);
            }
        }
        return out;
    }

    private static int clamp(int i, int length) {
        return Math.max(0, Math.min(length - 1, i));
    }
}
