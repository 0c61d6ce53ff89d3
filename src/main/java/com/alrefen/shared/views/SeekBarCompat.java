/*
 * SeekBar that supports a minimum value below API 26 as well. From API 26 each call goes straight
 * to the platform. Below that, the minimum is kept in minValue and the platform bar runs from 0 to
 * maxValue - minValue. Reads add minValue back, writes subtract it, and the wrapped change
 * listener reports shifted values, so callers see the min-based range. For example, with min 10
 * and max 50 the platform max is 40, setProgress(25) stores 15, and getProgress returns 25.
 */
package com.alrefen.shared.views;

import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import kotlin.jvm.internal.Intrinsics;

public final class SeekBarCompat extends AppCompatSeekBar{
    /**
     * Field initializers run after the superclass constructor, so these fields pick up the range
     * the platform holds once construction, including XML attributes, has finished.
     */
    private int minValue = Build.VERSION.SDK_INT >= 26 ? super.getMin() : 0;
    private int maxValue = super.getMax();
    /** Set while the platform restores its own, already shifted, saved progress. */
    private boolean restoring;
    public SeekBarCompat(Context context) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context,"context");
    }

    public SeekBarCompat(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkParameterIsNotNull(context,"context");
        Intrinsics.checkParameterIsNotNull(attributeSet,"attrs");
    }

    public SeekBarCompat(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        Intrinsics.checkParameterIsNotNull(context,"context");
        Intrinsics.checkParameterIsNotNull(attributeSet,"attrs");
    }

    @Override
    public void setMin(int i) {
        if (Build.VERSION.SDK_INT >= 26) {
            super.setMin(i);
            return;
        }
        minValue = i;
        // Setting min and max in either order recomputes the platform max from both stored bounds.
        applyOffset();
    }

    @Override
    public int getMin() {
        if (Build.VERSION.SDK_INT >= 26) {
            return super.getMin();
        }
        return minValue;
    }

    @Override
    public void setMax(int i) {
        if (Build.VERSION.SDK_INT >= 26) {
            super.setMax(i);
            return;
        }
        maxValue = i;
        applyOffset();
    }

    @Override
    public int getMax() {
        if (Build.VERSION.SDK_INT >= 26) {
            return super.getMax();
        }
        return maxValue;
    }

    @Override
    public int getProgress() {
        if (Build.VERSION.SDK_INT >= 26) {
            return super.getProgress();
        }
        return super.getProgress() + minValue;
    }

    @Override
    public void setProgress(int i) {
        if (Build.VERSION.SDK_INT >= 26) {
            super.setProgress(i);
        } else {
            // Restored progress was saved in platform units, so it must not be shifted a second
            // time.
            super.setProgress(restoring ? i : i - minValue);
        }
    }

    @Override
    public void setProgress(int i, boolean z) {
        if (Build.VERSION.SDK_INT >= 26) {
            super.setProgress(i, z);
        } else {
            super.setProgress(i - minValue, z);
        }
    }

    @Override
    public int getSecondaryProgress() {
        if (Build.VERSION.SDK_INT >= 26) {
            return super.getSecondaryProgress();
        }
        return super.getSecondaryProgress() + minValue;
    }

    @Override
    public void setSecondaryProgress(int i) {
        if (Build.VERSION.SDK_INT >= 26) {
            super.setSecondaryProgress(i);
        } else {
            super.setSecondaryProgress(restoring ? i : i - minValue);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // restoring is true only while the superclass restore runs, which is when the platform
        // reapplies the saved progress values.
        restoring = true;
        super.onRestoreInstanceState(state);
        restoring = false;
    }

    // Below API 26 the platform range starts at 0, so the minimum is emulated by shifting it.
    private final void applyOffset() {
        if (Build.VERSION.SDK_INT >= 26) {
            return;
        }
        // For example, maxValue 100 and minValue 20 give a platform max of 80.
        super.setMax(maxValue - minValue);
    }

    @Override
    public void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        if (Build.VERSION.SDK_INT >= 26) {
            super.setOnSeekBarChangeListener(onSeekBarChangeListener);
        } else if (onSeekBarChangeListener == null) {
            // A null listener is passed through unwrapped so that clearing the listener still
            // works.
            super.setOnSeekBarChangeListener(null);
        } else {
            super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                    // Converts the platform position back to the caller's range; for example, 15
                    // with min 10 is reported as 25.
                    onSeekBarChangeListener.onProgressChanged(seekBar, i + SeekBarCompat.this.minValue, z);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    onSeekBarChangeListener.onStartTrackingTouch(seekBar);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    onSeekBarChangeListener.onStopTrackingTouch(seekBar);
                }
            });
        }
    }

}
