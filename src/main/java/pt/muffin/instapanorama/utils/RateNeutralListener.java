/*
 * Handles the "cancel" button by only logging a postponed rating; no flag is stored, so the dialog
 * returns on the next qualifying count.
 */
package pt.muffin.instapanorama.utils;

import android.content.DialogInterface;

import com.alrefen.shared.image.AnalyticsTracker;

final class RateNeutralListener implements DialogInterface.OnClickListener {

  public static final RateNeutralListener instance = new RateNeutralListener();

  private RateNeutralListener() {

  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    AnalyticsTracker.INSTANCE.logRateLater();
  }

}
