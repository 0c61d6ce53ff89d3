/*
 * Handles the "ok" button: it stores the answered flag, logs the choice, then opens the store page
 * with the activity given by showDialog.
 */
package pt.muffin.instapanorama.utils;

import android.content.DialogInterface;

import com.alrefen.shared.activity.BaseActivity;
import com.alrefen.shared.image.AnalyticsTracker;
import com.alrefen.shared.image.SettingsStore;
import com.alrefen.shared.image.ShareHelper;

final class RatePositiveListener implements DialogInterface.OnClickListener {

  final BaseActivity activity;

  RatePositiveListener(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    SettingsStore.INSTANCE.setRateAppDialogShown(true);
    AnalyticsTracker.INSTANCE.logRateNow();

    // Flag and log come first, so the answer is kept even when the store page is skipped.
    if(activity.isFinishingOrDestroyed()) return;

    ShareHelper.INSTANCE.openPlayStore(activity);
  }

}
