/*
 * Lists storage folders the app writes to, shows their sizes and lets the user delete their
 * contents. refreshItems rebuilds the screen from scratch, adding one row per folder group, and
 * each row is an ItemViewHolder that keeps its own folder list and shows its size. Pressing a
 * row's button passes that list to onCleanClickListener. That listener asks for storage
 * permissions and a confirmation, then runs deleteFiles followed by FileUtils.deleteFilesAsync.
 * The result is marked OK for the caller of launch, and the rows are rebuilt so the sizes shown
 * are current.
 */
package pt.muffin.instapanorama.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.alrefen.shared.activity.BaseThemedActivity
import com.alrefen.shared.image.AnalyticsTracker
import com.alrefen.shared.image.ImageFileUtils as FileUtils
import com.alrefen.shared.image.click.ViewClickKt.setClickHandler
import com.alrefen.shared.image.ActivityTransitionsKt.fadeOut
import com.alrefen.shared.permission.RxPermissions
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.android.synthetic.main.activity_freeupspace.*
import pt.muffin.instapanorama.R
import timber.log.Timber

class FreeUpSpaceActivity : BaseThemedActivity() {

    /**
     * Created in initViews, which must run before any row can be clicked, because
     * onCleanClickListener reads this lateinit field.
     */
    private lateinit var rxPermissions: RxPermissions

    override val layoutId = R.layout.activity_freeupspace
    override val lightThemeId = R.style.AppThemeWhite_LightStatusBar
    override val darkThemeId = R.style.AppThemeBlack_LightStatusBar

    /**
     * Shared by every row: the holder argument is ignored and only that row's folder list is used.
     * The permission subscription is handed to addDisposable alongside the deletion chain.
     */
    private val onCleanClickListener: (ItemViewHolder, List<File>) -> Unit = { _, folders ->
        addDisposable(rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe { hasPermission ->
            if (hasPermission) {
                // Reached only when the permission request emits true; the user must still confirm
                // before anything is deleted.
                AlertDialog.Builder(this)
                        .setTitle(R.string.freeupspace_confirmation_dialog_title)
                        .setMessage(R.string.freeupspace_confirmation_dialog_message)
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            showProgressDialog(R.string.cleaning, R.string.please_wait)

                            // MediaStore rows are removed before the files themselves, and the
                            // whole chain runs on the io scheduler. If any step fails, the error
                            // is logged and shown, and the rows are rebuilt as on success.
                            val disposable = deleteFiles(folders)
                                    .andThen(FileUtils.deleteFilesAsync(folders))
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe ({
                                        // Success.
                                        setResult(Activity.RESULT_OK)

                                        // Logged only on the success path, never after an error.
                                        AnalyticsTracker.logFreeUpSpace()

                                        // Runs on the main thread because of observeOn above, so
                                        // rebuilding views here is allowed; it recomputes every
                                        // row's size after the deletion.
                                        refreshItems()
                                        dismissProgressDialog()
                                    }, {
                                        Timber.e(it)
                                        refreshItems()
                                        dismissProgressDialog()
                                        Toast.makeText(this, R.string.toast_error_message_generic, Toast.LENGTH_LONG).show()
                                    })

                            addDisposable(disposable)
                        }
                        .setNegativeButton(R.string.no, null).show()
            } else {
                // A refused permission deletes nothing and only shows the storage permission
                // dialog.
                showStoragePermissionDialog()
            }
        })
    }

    override fun initViews() {
        // Must come before refreshItems and before any click, since the clean listener depends on
        // it.
        rxPermissions = RxPermissions(this)

        setupToolbar()
        refreshItems()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        enableHomeButton()
    }

    private fun enableHomeButton() {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * Clears the container and rebuilds every row, so it can be called again after a clean without
     * duplicating rows. The total row covers all four folders, but null ones are dropped, so a
     * missing external cache leaves three. Rows with no non-null folder are skipped by
     * addCleanItem.
     */
    fun refreshItems() {
        val internalCacheDir = cacheDir
        val externalCacheDir = externalCacheDir
        val fileDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val panoramaDir = FileUtils.getPanoramaDir()

        contentLinearLayout.removeAllViews()

        addSpaceView(16, contentLinearLayout)

        addCleanItem(
                contentLinearLayout,
                onCleanClickListener,
                getString(R.string.total),
                getString(R.string.clean_everything),
                internalCacheDir,
                externalCacheDir,
                fileDir,
                panoramaDir
        )

        addSpaceView(16, contentLinearLayout)
        addSeparatorView(contentLinearLayout)

        // Internal and external cache.
        if (internalCacheDir != null || externalCacheDir != null) {
            addCleanItem(
                    contentLinearLayout,
                    onCleanClickListener,
                    "Cache",
                    getString(R.string.clean),
                    internalCacheDir,
                    externalCacheDir
            )

            addSeparatorView(contentLinearLayout)
        }

        // Unlike the cache and PanoramaCrop rows, which appear dimmed when empty, this row is left
        // out entirely when the folder is null or has size zero.
        if (fileDir != null && FileUtils.directorySize(fileDir) > 0) {
            addCleanItem(
                    contentLinearLayout,
                    onCleanClickListener,
                    "/Android/data/pt.muffin.instapanorama/Pictures",
                    getString(R.string.clean),
                    fileDir
            )

            addSeparatorView(contentLinearLayout)
        }

        // Pictures.
        addCleanItem(contentLinearLayout, onCleanClickListener, "/Pictures/PanoramaCrop", getString(R.string.clean), panoramaDir)
        addSeparatorView(contentLinearLayout)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        fadeOut(this, false)
    }

    /**
     * Decides which folders get their MediaStore image entries removed. Only paths equal, ignoring
     * case, to the external Pictures files dir or the panorama dir qualify, so the cache dirs skip
     * that step. All folders are still passed to FileUtils.deleteFilesAsync. A null folder returns
     * true, but deleteFiles never receives null because rows keep only non-null folders.
     */
    private fun isAllowedFolder(folder: File?) : Boolean {
        if (folder != null) {
            return getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.path.equals(folder.path, ignoreCase = true) || FileUtils.getPanoramaDir().path.equals(folder.path, ignoreCase = true)
        }

        return true
    }

    private fun clearFolderAsync(folder: File): Completable {
        // Deferred into a Completable so the query and deletes run on the scheduler chosen by
        // subscribeOn, the io scheduler in the clean chain.
        return Completable.fromAction { deleteMediaStoreImages(folder) }
    }

    @SuppressLint("Recycle")
    private fun deleteMediaStoreImages(folder: File) {
        val mediaIds = ArrayList<Long>()
        // The null selection returns every image, and filtering by path happens in memory below.
        // The sort order does not change which ids are collected.
        val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)

        if (cursor != null) {
            cursor.moveToFirst()

            while (!cursor.isAfterLast) {
                val idIdx = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                val id = if (cursor.isNull(idIdx)) null else cursor.getLong(idIdx)

                val dataIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                val data = if (cursor.isNull(dataIdx)) null else cursor.getString(dataIdx)

                // An image is picked when its DATA path contains the folder path anywhere in it;
                // rows missing an id or a path are skipped.
                if (id != null && data != null && data.contains(folder.path)) {
                    mediaIds.add(id)
                }

                cursor.moveToNext()
            }

            cursor.close()
        }

        // Deletes happen one URI at a time, after the cursor is closed.
        val uriList = mediaIds.map { ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it) }
        for (uri in uriList) {
            contentResolver.delete(uri, null, null)
        }
    }

    private fun deleteFiles(folders: Iterable<File>) : Completable {
        // Merges one Completable per folder and completes once all of them do; an empty list
        // completes at once, and the first error fails the whole chain.
        return Observable.fromIterable(folders).flatMapCompletable { folder ->
            if (isAllowedFolder(folder)) {
                clearFolderAsync(folder)
            } else {
                Completable.complete()
            }
        }
    }

    companion object {
        fun launch(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, FreeUpSpaceActivity::class.java)
            // Started for a result so the caller can see RESULT_OK after a successful clean.
            activity.startActivityForResult(intent, requestCode)
        }

        private fun addSpaceView(dp: Int, parent: ViewGroup) {
            val view = Space(parent.context)
            // Converts dp to pixels: 16 dp at density 2.0 gives 32 px, and fractions are truncated
            // by toInt.
            val height = (dp * parent.resources.displayMetrics.density).toInt()
            parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, height)
        }

        private fun addSeparatorView(parent: ViewGroup) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_separator, parent, false)
            parent.addView(view)
        }

        /**
         * Returns null and adds no view when every folder is null. Otherwise it inflates a row,
         * binds only the non-null folders and stores the holder in the view's tag.
         */
        private fun addCleanItem(parent: ViewGroup, onClick: (ItemViewHolder, List<File>) -> Unit, title: String, buttonTitle: String, vararg folders: File?): View? {
            val notNullFolders = folders.filterNotNull()
            if (notNullFolders.isEmpty()) {
                return null
            }

            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_freeupspace_item, parent, false)
            val holder = ItemViewHolder(view, onClick)
            holder.bind(title, buttonTitle, *notNullFolders.toTypedArray())
            view.tag = holder
            parent.addView(view)
            return view
        }
    }

    /**
     * Holds one row's views and the folders it represents; the same folder list is what the click
     * handler passes on.
     */
    private class ItemViewHolder(private val rootView: View, onFreeUpSpaceClickListener: (ItemViewHolder, List<File>) -> Unit) {
        private val titleView: TextView = rootView.findViewById(R.id.view_freeupspace_item_title)
        private val valueView: TextView = rootView.findViewById(R.id.view_freeupspace_item_value)
        private val cleanButton: Button = rootView.findViewById(R.id.view_freeupspace_item_button)

        private val folders = ArrayList<File>()

        init {
            setClickHandler(cleanButton) {
                // Passes the live folders list, not a copy, so a later bind changes what a click
                // sends.
                onFreeUpSpaceClickListener(this, folders)
            }

            valueView.isSelected = true
        }

        fun bind(title: String, buttonTitle: String, vararg folders: File) {

            // Cleared before refilling so a rebind replaces the folders rather than appending to
            // them.
            this.folders.clear()
            this.folders.addAll(folders)

            titleView.text = title

            // An empty button title falls back to the generic clean label.
            if (TextUtils.isEmpty(buttonTitle)) {
                cleanButton.setText(R.string.clean)
            } else {
                cleanButton.text = buttonTitle
            }

            updateButtonState(calculateSize())
        }

        private fun updateButtonState(size: Long) {
            // Only a positive size leaves the row usable; zero disables both row and button and
            // dims the row to 60 percent opacity.
            if (size > 0) {
                rootView.isEnabled = true
                cleanButton.isEnabled = true
                rootView.alpha = 1f
            } else {
                rootView.isEnabled = false
                cleanButton.isEnabled = false
                rootView.alpha = 0.6f
            }
        }

        /**
         * Returns the combined size of all folders and writes it, formatted as a short file size,
         * into valueView. With no folders it returns 0 and leaves valueView's text untouched.
         */
        fun calculateSize(): Long {
            if (folders.isEmpty()) {
                return 0L
            }

            val size = FileUtils.totalSize(folders)
            valueView.text = Formatter.formatShortFileSize(valueView.context, size)
            return size
        }
    }
}
