/*
 * Draws two child drawables stacked within its own bounds, the end one on top with an alpha taken
 * from progress. Each setter calls invalidateSelf so that the hosting view redraws, and any alpha
 * or colour filter set on this drawable itself is ignored.
 */
package com.alrefen.shared.image;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Crossfade between a start and an end drawable: progress 0 shows the start one, 1 the end one,
 * values between draw the end one over the start one with that much opacity.
 */
public class CrossfadeDrawable extends Drawable {
	private Drawable startDrawable;
	private Drawable endDrawable;
	private float progress;

	public final void setStartDrawable(Drawable drawable) {
		startDrawable = drawable;
		invalidateSelf();
	}

	public final void setEndDrawable(Drawable drawable) {
		endDrawable = drawable;
		invalidateSelf();
	}

	public final void setProgress(float progress) {
		this.progress = progress;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		if (startDrawable != null) {
			startDrawable.setBounds(bounds);
			// Reset on every draw, so a drawable that earlier served as the end one and kept a
			// lowered alpha is drawn fully here.
			startDrawable.setAlpha(255);
			startDrawable.draw(canvas);
		}
		if (endDrawable != null) {
			endDrawable.setBounds(bounds);
			// Progress 0.5 gives round(127.5) = 128; progress 0.25 gives 64.
			endDrawable.setAlpha(Math.round(progress * 255));
			endDrawable.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
