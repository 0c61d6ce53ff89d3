/*
 * Decides when to show a rating dialog and builds it, wiring its three buttons to the listener
 * classes. showIfDue checks the activity is alive, then reads the answered flag and processed
 * count from SettingsStore. showDialog can also be called directly, which bypasses those checks.
 */
package pt.muffin.instapanorama.utils;

import androidx.appcompat.app.AlertDialog;

import com.alrefen.shared.activity.BaseActivity;
import com.alrefen.shared.image.SettingsStore;

import pt.muffin.instapanorama.R;

public final class RateAppHelper {

  public static final RateAppHelper INSTANCE = new RateAppHelper();

  private RateAppHelper() {}

  // Asks for a rating on every third processed item, starting from the fifth,
  // until the user has answered the dialog.
  public final <A extends BaseActivity> void showIfDue(A activity) {
    // No dialog is built on an activity that is finishing or destroyed.
    if(activity.isFinishingOrDestroyed()) return;

    if(SettingsStore.INSTANCE.getRateAppDialogShown()) return;

    int totalProcessed = SettingsStore.INSTANCE.getTotalProcessedCount();

    // A count of 5 shows nothing; 6, 9, 12 and later multiples of 3 do.
    if (totalProcessed >= 5 && (totalProcessed % 3) == 0)
      showDialog(activity);
  }

  public final <A extends BaseActivity> void showDialog(A activity) {
    new AlertDialog.Builder(activity)
      .setTitle(R.string.rta_dialog_title)
      .setMessage(R.string.rta_dialog_message)
      .setPositiveButton(R.string.rta_dialog_ok, new RatePositiveListener(activity))
      .setNegativeButton(R.string.rta_dialog_no, RateNegativeListener.instance)
      .setNeutralButton(R.string.rta_dialog_cancel, RateNeutralListener.instance)
      .show();
  }

}
