/*
 * Handles the "no" button: it stores the answered flag in SettingsStore, so showIfDue stops
 * prompting for good, then logs the decline.
 */
package pt.muffin.instapanorama.utils;

import android.content.DialogInterface;

import com.alrefen.shared.image.AnalyticsTracker;
import com.alrefen.shared.image.SettingsStore;

final class RateNegativeListener implements DialogInterface.OnClickListener {

  public static final RateNegativeListener instance = new RateNegativeListener();

  private RateNegativeListener() {
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    SettingsStore.INSTANCE.setRateAppDialogShown(true);
    AnalyticsTracker.INSTANCE.logRateDeclined();
  }

}
