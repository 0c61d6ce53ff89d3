package com.alrefen.shared.toolbar;

import android.widget.SeekBar;

/**
 * Replays a full touch sequence (start, progress change, stop) to a SeekBar listener.
 */
public final class SeekBarHelper {
  public static final SeekBarHelper INSTANCE = new SeekBarHelper();

  private SeekBarHelper() {}

  /**
   * Notifies the listener of the given progress as if the seek bar had been touched.
   */
  public static final void notifyProgress(SeekBar.OnSeekBarChangeListener listener, SeekBar seekBar, int progress, boolean fromUser) {
    // Start and stop bracket the change so that listeners acting on tracking state see a complete
    // gesture.
    listener.onStartTrackingTouch(seekBar);
    // The flag is passed through as fromUser.
    listener.onProgressChanged(seekBar, progress, fromUser);
    listener.onStopTrackingTouch(seekBar);
  }
}
