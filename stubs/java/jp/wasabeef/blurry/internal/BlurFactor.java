// Stand-in for Blurry's internal BlurFactor (the served Blurry 4.x hides it): the size of the
// output, the blur radius, the sampling (downscale) factor and the colour laid over the picture.
package jp.wasabeef.blurry.internal;

import android.graphics.Color;

public class BlurFactor {

    public int width;
    public int height;
    public int radius = 25;
    public int sampling = 1;
    public int color = Color.TRANSPARENT;
}
