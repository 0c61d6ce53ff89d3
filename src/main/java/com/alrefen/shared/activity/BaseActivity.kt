/*
 * Gives activities a common frame: onCreate runs layout, extras and view setup in that order,
 * error and progress dialogs are shown only while the activity is not finishing or destroyed, and
 * Rx work is tied to pause, stop or destroy through three composite containers. One progressDialog
 * field is shared by every progress helper, so showing a new dialog first dismisses any showing
 * one, and increment and dismiss act on whichever was shown last. The transformers show a dialog
 * or view when a Single is subscribed and hide it when it ends, and delay schedules main-thread
 * work that is dropped on destroy.
 */
package com.alrefen.shared.activity

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.SingleTransformer
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.alrefen.shared.R
import com.alrefen.shared.image.ShareHelper
import com.alrefen.shared.toolbar.ClampKt.clamp
import com.alrefen.shared.toolbar.ProgressDialogKt.createProgressDialog
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Base for activities: onCreate sets the layout, reads extras and builds views, and each
 * disposable container below is emptied in onPause / onStop (clear(), they are reused) or disposed in
 * onDestroy, before the super call.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Not assigned in this class; a subclass must set it before it is read, or the lateinit access
     * throws.
     */
    protected lateinit var viewModel: ViewModel

    /**
     * Null until the first progress dialog is shown, and not set back to null when that dialog is
     * dismissed.
     */
    private var progressDialog: ProgressDialog? = null

    // region Disposables
    protected val compositeDisposableUntilPause = CompositeDisposable()
    protected val compositeDisposableUntilStop = CompositeDisposable()
    protected val compositeDisposableUntilDestroy = CompositeDisposable()
    // endregion

    protected abstract val layoutId: Int

    protected open fun loadIntentExtras() {
    }

    protected abstract fun initViews()

    /**
     * Checked by the dialog helpers so that nothing is shown or changed once the activity is going
     * away.
     */
    val isFinishingOrDestroyed: Boolean
        get() = isFinishing || isDestroyed

    /**
     * Order matters: the content view is set first so initViews can find views, and extras are
     * read before initViews so view setup can use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        loadIntentExtras()
        initViews()
    }

    /**
     * Any showing progress dialog is dismissed first so the error does not sit over it; a null
     * listener leaves OK just closing the dialog.
     */
    protected fun showInvalidInputErrorDialog(onClickListener: DialogInterface.OnClickListener? = null) {
        if (!isFinishingOrDestroyed) {
            dismissProgressDialog()
            AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_error_message_invalidinput)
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
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_error_message_unknownerror)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .show()
        }
    }

    protected fun showUnknownErrorDialog() {
        showUnknownErrorDialog(null)
    }

    protected fun showHorizontalProgressDialog(titleId: Int, messageId: Int, maxProgress: Int) {
        if (!isFinishingOrDestroyed) {
            // The earlier dialog is dismissed before the field is overwritten, since once replaced
            // it could no longer be reached to close it.
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }

            val dialog = createProgressDialog(this, titleId, messageId, maxProgress)
            dialog.show()
            progressDialog = dialog
        }
    }

    protected fun showProgressDialog(messageId: Int) {
        if (!isFinishingOrDestroyed) {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }

            // ProgressDialog.show creates and displays the dialog in one call, here with no title.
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

    /**
     * Meant for Single.compose: the dialog is shown on subscription and dismissed by doFinally
     * after success, error or disposal.
     */
    protected fun <U> withProgressDialog(messageId: Int): SingleTransformer<U, U> {
        return object : SingleTransformer<U, U> {
            private fun showProgress(disposable: Disposable) {
                showProgressDialog(messageId)
            }

            /**
             * The first callback receives a Disposable and shows the dialog, and the second dismisses it.
             */
            override fun apply(upstream: Single<U>): Single<U> {
                return upstream
                        .doOnSubscribe(Consumer<Disposable> { showProgress(it) })
                        .doFinally { dismissProgressDialog() }
            }
        }
    }

    protected fun <U> withLoading(view: View?): SingleTransformer<U, U> {
        // LoadingTransformer makes the view visible on subscription and hides it again when the
        // Single finishes.
        return LoadingTransformer(view) as SingleTransformer<U, U>
    }

    protected fun incrementProgressInProgressDialog() {
        if (!isFinishingOrDestroyed) {
            progressDialog?.let {
                // The next value goes through clamp with bounds 0 and max; for example progress 4
                // with max 10 asks for 5.
                val newProgress: Int = clamp(it.progress + 1, 0, it.max)
                it.progress = newProgress
            }
        }
    }

    /**
     * Public, unlike the show helpers; it does nothing for a finishing or destroyed activity,
     * which onDestroy then covers.
     */
    fun dismissProgressDialog() {
        if (!isFinishingOrDestroyed) {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    protected fun showStoragePermissionDialog() {
        // The positive button calls ShareHelper.INSTANCE.openAppSettings with this activity; the
        // negative button only closes the dialog.
        AlertDialog.Builder(this)
                .setTitle(R.string.dialog_permission_storage_title)
                .setMessage(R.string.dialog_permission_storage_message)
                .setPositiveButton(R.string.dialog_permission_storage_positive_button, DialogInterface.OnClickListener { _, _ -> ShareHelper.INSTANCE.openAppSettings(this) })
                .setNegativeButton(R.string.dialog_permission_storage_negative_button, null)
                .show()
    }

    //region Disposables Helpers
    protected fun addDisposable(disposable: Disposable) {
        compositeDisposableUntilDestroy.add(disposable)
    }

    protected fun addDisposableUntilStop(disposable: Disposable) {
        compositeDisposableUntilStop.add(disposable)
    }

    protected fun addDisposableUntilPause(disposable: Disposable) {
        compositeDisposableUntilPause.add(disposable)
    }

    override fun onDestroy() {
        // dispose rather than clear: the container is not reused after destroy, and once disposed,
        // any later add disposes its argument at once.
        compositeDisposableUntilDestroy.dispose()
        // dismissProgressDialog skips a finishing activity, so a dialog still up goes with it here.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onStop() {
        // clear disposes the current entries but keeps the container usable, so work added after
        // the next onStart can be ended at the following onStop.
        compositeDisposableUntilStop.clear()
        super.onStop()
    }

    override fun onPause() {
        // Same as onStop one step earlier: entries end here, and the container takes new ones
        // after the activity resumes.
        compositeDisposableUntilPause.clear()
        super.onPause()
    }

    fun Disposable.untilDestroy(): Disposable {
        // Returns the same Disposable so the call can end a subscribe chain, as delay does.
        addDisposable(this)
        return this
    }

    protected fun Disposable.untilStop(): Disposable {
        addDisposableUntilStop(this)
        return this
    }

    protected fun Disposable.untilPause(): Disposable {
        addDisposableUntilPause(this)
        return this
    }
    //endregion

    //region Delays
    protected fun delay(delay: Long = 200, action: () -> Unit): Disposable {
        // Runs action after delay milliseconds, 200 by default, and the returned Disposable is put in the
        // destroy container.
        return Completable.complete().delay(delay, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(InvokeAction(action)).untilDestroy()
    }
    //endregion
}
