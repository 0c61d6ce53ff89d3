package com.alrefen.shared.activity

import a.b.b.b_2
import a.b.e.e_2
import a.b.n
import a.b.q
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.u
import com.alrefen.shared.AppResources
import com.alrefen.shared.image.ShareHelper
import com.alrefen.shared.image.toolbar.clamp
import com.alrefen.shared.image.toolbar.createProgressDialog
import java.util.concurrent.TimeUnit

/**
 * Base for activities: onCreate sets the layout, reads extras and builds views, and each
 * disposable container below has a() called in onPause, onStop or onDestroy before the super call.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * A subclass must assign this before it is read, otherwise access throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var viewModel: u

    private var progressDialog: ProgressDialog? = null

    // region Disposables
    protected val compositeDisposableUntilPause = a.b.b.a_2()
    protected val compositeDisposableUntilStop = a.b.b.a_2()
    protected val compositeDisposableUntilDestroy = a.b.b.a_2()
    // endregion

    protected abstract val layoutId: Int

    protected open fun loadIntentExtras() {
    }

    protected abstract fun initViews()

    val isFinishingOrDestroyed: Boolean
        get() = isFinishing || isDestroyed

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        // Extras load after the content view is set and before initViews, so views exist and
        // initViews can use the extras.
        loadIntentExtras()
        initViews()
    }

    protected fun showInvalidInputErrorDialog(onClickListener: DialogInterface.OnClickListener? = null) {
        // Nothing is shown once the activity is finishing or destroyed, since a dialog needs a
        // live activity window.
        if (!isFinishingOrDestroyed) {
            // Any progress dialog is closed first so it does not stay up behind the error.
            dismissProgressDialog()
            AlertDialog.Builder(this)
                    .setTitle(AppResources.Strings.dialog_title_error)
                    .setMessage(AppResources.Strings.dialog_error_message_invalidinput)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .show()
        }
    }

    protected fun showInvalidInputErrorDialog() {
        showInvalidInputErrorDialog(null)
    }

    protected fun showUnknownErrorDialog(onClickListener: DialogInterface.OnClickListener? = null) {
        if (!isFinishingOrDestroyed) {
            dismissProgressDialog()
            AlertDialog.Builder(this)
                    .setTitle(AppResources.Strings.dialog_title_error)
                    .setMessage(AppResources.Strings.dialog_error_message_unknownerror)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .show()
        }
    }

    protected fun showUnknownErrorDialog() {
        showUnknownErrorDialog(null)
    }

    protected fun showHorizontalProgressDialog(messageId: Int, maxProgress: Int, style: Int) {
        if (!isFinishingOrDestroyed) {
            // Only one progress dialog is tracked, so a showing one is dismissed before the
            // reference is replaced.
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }

            val dialog = createProgressDialog(this, messageId, maxProgress, style)
            dialog.show()
            progressDialog = dialog
        }
    }

    protected fun showProgressDialog(messageId: Int) {
        if (!isFinishingOrDestroyed) {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }

            progressDialog = ProgressDialog.show(this, null, getString(messageId))
        }
    }

    protected fun showProgressDialog(titleId: Int, messageId: Int) {
        if (!isFinishingOrDestroyed) {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }

            progressDialog = ProgressDialog.show(this, getString(titleId), getString(messageId))
        }
    }

    protected fun <U> withProgressDialog(messageId: Int): q<U, U> {
        return object : q<U, U> {
            private fun showProgress(disposable: b_2) {
                showProgressDialog(messageId)
            }

            /**
             * The first callback receives a b_2 and shows the dialog, and the second dismisses it.
             */
            override fun a(upstream: n<U>): n<U> {
                return upstream
                        .a(e_2<b_2> { showProgress(it) })
                        .a(a.b.e.a_2 { dismissProgressDialog() })
            }
        }
    }

    protected fun <U> withLoading(view: View?): q<U, U> {
        // The cast is unchecked, and generic types are erased at runtime, so LoadingTransformer
        // serves any U.
        return LoadingTransformer(view) as q<U, U>
    }

    protected fun incrementProgressInProgressDialog() {
        if (!isFinishingOrDestroyed) {
            progressDialog?.let {
                // Keeps progress within 0..max: with max 5, progress 5 stays at 5.
                val newProgress: Int = clamp(it.progress + 1, 0, it.max)
                it.progress = newProgress
            }
        }
    }

    fun dismissProgressDialog() {
        if (!isFinishingOrDestroyed) {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    protected fun showStoragePermissionDialog() {
        AlertDialog.Builder(this)
                .setTitle(AppResources.Strings.dialog_permission_storage_title)
                .setMessage(AppResources.Strings.dialog_permission_storage_message)
                .setPositiveButton(AppResources.Strings.dialog_permission_storage_positive_button, DialogInterface.OnClickListener { _, _ -> ShareHelper.instance.openAppSettings(this) })
                .setNegativeButton(AppResources.Strings.dialog_permission_storage_negative_button, null)
                .show()
    }

    //region Disposables Helpers
    protected fun addDisposable(disposable: b_2) {
        compositeDisposableUntilDestroy.a(disposable)
    }

    protected fun addDisposableUntilStop(disposable: b_2) {
        compositeDisposableUntilStop.a(disposable)
    }

    protected fun addDisposableUntilPause(disposable: b_2) {
        compositeDisposableUntilPause.a(disposable)
    }

    override fun onDestroy() {
        compositeDisposableUntilDestroy.a()
        super.onDestroy()
    }

    override fun onStop() {
        compositeDisposableUntilStop.a()
        super.onStop()
    }

    override fun onPause() {
        compositeDisposableUntilPause.a()
        super.onPause()
    }

    fun b_2.untilDestroy(): b_2 {
        addDisposable(this)
        return this
    }

    protected fun b_2.untilStop(): b_2 {
        addDisposableUntilStop(this)
        return this
    }

    protected fun b_2.untilPause(): b_2 {
        addDisposableUntilPause(this)
        return this
    }
    //endregion

    //region Delays
    protected fun delay(delay: Long = 200, action: () -> Unit): b_2 {
        // Runs action after delay milliseconds, 200 by default, and the returned b_2 is put in the
        // destroy container.
        return a.b.a_2.a().a(delay, TimeUnit.MILLISECONDS).a(a.b.a.b.a_2.a()).c(InvokeAction(action)).untilDestroy()
    }
    //endregion
}
