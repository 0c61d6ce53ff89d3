/*
 * Builds, without showing it, a non-cancelable horizontal progress dialog that starts at 0 of max;
 * the title is passed as a resource id, and the message is resolved to a string first.
 */
package com.alrefen.shared.toolbar;

import android.app.ProgressDialog;
import android.content.Context;

public final class ProgressDialogKt {
    public static final ProgressDialog createProgressDialog(Context context, int titleRes, int messageRes, int max) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(titleRes);
        progressDialog.setMessage(context.getString(messageRes));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        progressDialog.setMax(max);
        return progressDialog;
    }
}
