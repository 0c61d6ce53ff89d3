/*
 * Shows a cut-up image as a three-column grid preview and lets the user share or save each tile,
 * while tracking which tiles have been shared and saved. The launch intent carries the source uri,
 * the column and row counts and the compress format. initViews decodes a screen-sized bitmap,
 * colours the toolbar and buttons from a Palette of it, and hands it to the adapter. Tapping a
 * tile either shares an already saved file, or cuts that cell from a fresh decode, saves and
 * media-scans it, then shares it. sharedImagesInGrid and savedSlicesInImage hold the progress,
 * which drives the bottom text and whether leaving asks for confirmation.
 */
package com.yalantis.ucrop.ui.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.updatePadding
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.alrefen.shared.activity.BaseThemedActivity
import com.alrefen.shared.image.AdRequestHelper
import com.alrefen.shared.image.BillingHelper
import com.alrefen.shared.image.BitmapLoader
import com.alrefen.shared.image.BitmapSplitter
import com.alrefen.shared.image.ColorScaler
import com.alrefen.shared.image.MediaScanHelper
import com.alrefen.shared.image.ShareHelper
import com.alrefen.shared.image.AdLoadersKt.loadBannerAd
import com.alrefen.shared.image.click.ViewClicksKt.clicks
import com.alrefen.shared.image.click.ViewClickKt.setClickHandler
import com.alrefen.shared.toolbar.WindowKt.applyStatusBarColor
import com.alrefen.shared.toolbar.ClampKt.clamp
import com.alrefen.shared.toolbar.ResourcesKt.getStatusBarHeight
import com.yalantis.ucrop.R
import com.yalantis.ucrop.adapters.PreviewGridImagesAdapter
import com.yalantis.ucrop.model.CoordinateInGrid
import com.yalantis.ucrop.model.CoordinateInImage
import com.yalantis.ucrop.model.findFirstSliceNumberNotShared
import com.yalantis.ucrop.model.findFirstSliceNumberNotSharedOrNull
import com.yalantis.ucrop.model.getNumberOfPost
import com.yalantis.ucrop.model.isFirstCoordinateNotShared
import com.yalantis.ucrop.model.isLastPost
import com.yalantis.ucrop.model.toCoordinateInImage
import com.yalantis.ucrop.util.BitmapLoadUtils
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.ucrop_activity_preview_grid.*
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit

class PreviewGridActivity : BaseThemedActivity() {

    companion object {
        private const val BILLING_TAG = "PreviewGridActivity"
        private const val EXTRA_URI = "extra_uri"
        private const val EXTRA_X_COUNT = "extra_x_count"
        private const val EXTRA_Y_COUNT = "extra_y_count"
        private const val EXTRA_INPUT_COMPRESS_FORMAT = "extra_input_compress_format"

        /**
         * Puts in every extra the getters below read; the compress format is read back with a
         * non-null assertion, so it must always be supplied.
         */
        fun getLaunchIntent(context: Context, uri: Uri, xCount: Int, yCount: Int, compressFormat: Bitmap.CompressFormat): Intent = Intent(context, PreviewGridActivity::class.java)
                .putExtra(EXTRA_URI, uri)
                .putExtra(EXTRA_X_COUNT, xCount)
                .putExtra(EXTRA_Y_COUNT, yCount)
                .putExtra(EXTRA_INPUT_COMPRESS_FORMAT, compressFormat)
    }

    override val layoutId = R.layout.ucrop_activity_preview_grid
    override val darkThemeId = R.style.AppThemeBlack_TranslucentStatus
    override val lightThemeId = R.style.AppThemeWhite_TranslucentStatus

    private var activeWidgetColor: Int = 0
    private var statusBarColor: Int = 0
    private var toolbarColor: Int = 0
    /**
     * Shared with the click handlers: the left and right buttons shift its startX, and
     * shareCoordinateInGrid uses startX to map a grid cell to an image cell.
     */
    val adapter = PreviewGridImagesAdapter()

    /**
     * Grid cells the user has shared; addToSharedImagesInGridList skips duplicates, so the size
     * counts distinct cells for hasStartedSharing and hasFinishedSharing.
     */
    val sharedImagesInGrid = ArrayList<CoordinateInGrid>()
    /**
     * Saved tile files keyed by image cell, filled by both single shares and saveAllFiles; a
     * repeated key overwrites its file, so the size counts distinct cells.
     */
    private val savedSlicesInImage = LinkedHashMap<CoordinateInImage, File>()

    /**
     * Each getter reads the launch intent on every access instead of caching the value.
     */
    private val uri: Uri
        get() = intent.getParcelableExtra(EXTRA_URI)
    private val xCount: Int
        get() = intent.getIntExtra(EXTRA_X_COUNT, 0)
    private val yCount: Int
        get() = intent.getIntExtra(EXTRA_Y_COUNT, 0)
    private val inputCompressFormat: Bitmap.CompressFormat
        get() = intent.getSerializableExtra(EXTRA_INPUT_COMPRESS_FORMAT)!! as Bitmap.CompressFormat

    private val hasStartedSharing: Boolean
        get() = !sharedImagesInGrid.isEmpty()

    /**
     * One shared cell is needed per slot in yCount rows of three columns; for example, yCount 2
     * needs 6 distinct shared cells.
     */
    val hasFinishedSharing: Boolean
        get() = sharedImagesInGrid.size == yCount * 3

    /**
     * True once every image cell has a file; for example, 2 columns by 3 rows needs 6 entries.
     */
    private val hasSavedAllImages: Boolean
        get() = savedSlicesInImage.size == xCount * yCount

    /**
     * True only while sharing is in progress and the highest shared post number is directly
     * followed by the first unshared slice number. For example, posts 1, 2 and 3 with first
     * unshared 4 gives true, while posts 1 and 3 with first unshared 2 gives false.
     */
    private val hasSharedInOrder: Boolean
        get() {
            if (!hasStartedSharing) return false
            if (hasFinishedSharing) return false

            // sortedBy followed by last picks the largest getNumberOfPost; the hasStartedSharing
            // check above keeps the list non-empty, so last does not throw.
            val numberPostedMostRecently = sharedImagesInGrid
                    .asSequence().sortedBy { number->number.getNumberOfPost() }.last()
            return numberPostedMostRecently.getNumberOfPost() + 1 ==
                    findFirstSliceNumberNotShared(sharedImagesInGrid)
        }

    /**
     * Sets up the app bar, billing, ads, buttons, list and scroll behaviour, then starts loading
     * the preview bitmap.
     */
    override fun initViews() {
        initAppBar()
        BillingHelper.instance.connect(this, BILLING_TAG)
        setupAds()

        // Each press moves startX by one and re-applies the enabled states, which stop startX at
        // 0..2 for one column and 0..1 for two columns.
        setClickHandler(leftButton) {
            adapter.startX -= 1
            controlMoveGridButtonsEnability()
        }
        setClickHandler(rightButton) {
            adapter.startX += 1
            controlMoveGridButtonsEnability()
        }

        // The subscription is disposed with the activity through untilDestroy.
        clicks(saveAllButton, null)
                .subscribe { saveAllFiles() }
                .untilDestroy()

        // A tap is shared at once when every cell is already shared, when the user has accepted
        // out-of-order sharing before, or when the tapped cell is the first unshared one.
        // Otherwise a dialog shows the expected number and the tapped number.
        adapter.setOnClickListener { coordinateInGrid, isSlice, number ->
            if (hasFinishedSharing || adapter.hasBypassedShareOrder || isFirstCoordinateNotShared(sharedImagesInGrid, coordinateInGrid)) {
                shareCoordinateInGrid(isSlice, coordinateInGrid, number)
            } else {
                val firstNotShared = findFirstSliceNumberNotSharedOrNull(sharedImagesInGrid)
                AlertDialog.Builder(this)
                        .setTitle(R.string.ucrop_user_not_sharing_in_correct_order_dialog_title)
                        .setMessage(getString(R.string.ucrop_user_not_sharing_in_correct_order_dialog_message, firstNotShared, number))
                        .setPositiveButton(R.string.ucrop_user_not_sharing_in_correct_order_dialog_button_ok) { _, _ ->
                            adapter.hasBypassedShareOrder = true
                            // hasBypassedShareOrder stays set on the adapter, so later taps in
                            // this activity skip the dialog.
                            shareCoordinateInGrid(isSlice, coordinateInGrid, number)
                        }
                        .setNegativeButton(R.string.ucrop_user_not_sharing_in_correct_order_dialog_button_cancel){ _, _ ->}
                        .show()
            }
        }

        // Three fixed columns, matching the yCount * 3 total that hasFinishedSharing expects.
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter

        // One vertical and one horizontal decoration together draw separators between both rows
        // and columns.
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(this@PreviewGridActivity, R.drawable.shape_separator_white_grid)!!)
        })
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.HORIZONTAL).apply {
            setDrawable(ContextCompat.getDrawable(this@PreviewGridActivity, R.drawable.shape_separator_white_grid)!!)
        })
        // Keeps the list's bottom padding equal to the button bar's height, so the last row can
        // scroll clear of the bar; the top padding is left unchanged.
        bottomButtonsContainer.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            recyclerView.updatePadding(
                    top = recyclerView.paddingTop,
                    bottom = view.height
            )
        }

        // Slides the bottom buttons out of the way while the grid is scrolled
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Holds the bar's offset before easing, clamped to 0..height. For example, with a
            // height of 200 and dy -50 it becomes 50, the fraction is 0.25, the accelerate curve
            // squares it to 0.0625, and translationY is 12.5.
            var normalTranslationY = 0F
            val interpolator = AccelerateInterpolator()
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val view = bottomButtonsContainer
                // Once hasFinishedSharing hides the bar, its offset stops updating.
                if (view.visibility == View.VISIBLE) {
                    val totalHeightOfButtons = bottomButtonsContainer.height.toFloat()
                    normalTranslationY = clamp(normalTranslationY - dy, 0F, totalHeightOfButtons)
                    view.translationY = interpolator.getInterpolation(normalTranslationY / totalHeightOfButtons) * totalHeightOfButtons
                    Timber.d("dy: $dy, translationY: ${view.translationY}")
                }
            }
        })

        refreshBottomViews()

        // Decodes a copy bounded by the screen size for the preview; the share and save paths
        // decode again from uri.path.
        BitmapLoadUtils.decodeBitmapSingle(this,
                uri,
                uri,
                resources.displayMetrics.widthPixels,
                resources.displayMetrics.heightPixels)
                .subscribeOn(Schedulers.io())
                .map{ it.bitmap }
                .flatMap { bitmap ->
                    generatePalette(bitmap)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSuccess { palette -> setupViewsWithPalette(palette) }
                            .toCompletable()
                            .onErrorComplete()
                            .toSingleDefault(bitmap)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .compose(withLoading(progressbar))
                .doOnSuccess { bitmap->
                    adapter.updateBitmap(bitmap, xCount, yCount)
                    // Replays the list's layout animation once the adapter holds the new bitmap.
                    recyclerView.scheduleLayoutAnimation()
                }
                .delay(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Scrolls to the last position, the bottom of the grid, where slice numbering
                    // starts at the bottom-right cell.
                    recyclerView.adapter?.also { adapter ->
                        recyclerView.smoothScrollToPosition(adapter.itemCount - 1)
                    }
                }) { e -> Timber.e(e) }
                .untilDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Checked on every start and disposed on stop; a premium result hides the banner, and
        // setupAds only ever shows it.
        BillingHelper.instance.getPremiumState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { isPremium ->
                    if (isPremium) {
                        adView.visibility = View.GONE
                    }
                }
                .untilStop()
    }

    override fun onResume() {
        super.onResume()
        // The banner view is given its host's resume, pause and destroy calls.
        adView.resume()
    }

    override fun onPause() {
        adView.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Uses the same tag that initViews passed to connect.
        BillingHelper.instance.disconnect(BILLING_TAG)
        adView.destroy()
        super.onDestroy()
    }

    /**
     * For a slice, the grid cell becomes an image cell using startX and xCount. A saved file is
     * shared at once; otherwise the image is decoded, that one cell is cut, saved and scanned, and
     * then shared. Non-slice cells show a toast and open the app instead.
     */
    fun shareCoordinateInGrid(isSlice: Boolean, coordinateInGrid: CoordinateInGrid, number: Int) {
        if (isSlice) {
            val coordinateInImage = coordinateInGrid.toCoordinateInImage(adapter.startX, xCount)
            if (savedSlicesInImage.containsKey(coordinateInImage)) {
                val file = savedSlicesInImage.getValue(coordinateInImage)
                ShareHelper.INSTANCE.shareToInstagram(this, file)
                addToSharedImagesInGridList(coordinateInGrid)
            } else {
                // Runs on io under a progress dialog and is disposed on stop, so a share still
                // running when the activity stops is dropped.
                BitmapLoader.instance.decodeBitmap(uri.path!!, -1, -1)
                        .subscribeOn(Schedulers.io())
                        .flatMap { bitmap -> sliceAndSave(bitmap, coordinateInImage.x, coordinateInImage.y, xCount, yCount, number) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { showProgressDialog(R.string.dialog_loading_exporting_message) }
                        .doOnTerminate { dismissProgressDialog() }
                        .subscribe({ file ->
                            ShareHelper.INSTANCE.shareToInstagram(this, file)
                            // Both lists are updated with notify false, and the single
                            // notifyDataSetChanged below covers both changes.
                            addToSharedImagesInGridList(coordinateInGrid, false)
                            addToSavedSlicesInImageList(coordinateInImage, file, false)
                            adapter.notifyDataSetChanged()
                            // Needed because the refreshBottomViews call at the end of this method
                            // runs before this asynchronous path has recorded the cell.
                            refreshBottomViews()
                        }) { e -> Timber.e(e) }
                        .untilStop()
            }
        } else {
            Toast.makeText(this, R.string.toast_post_another_photo, Toast.LENGTH_SHORT).show()
            ShareHelper.INSTANCE.openInstagram(this)
            // Non-slice cells are still recorded as shared, so they count toward
            // hasFinishedSharing.
            addToSharedImagesInGridList(coordinateInGrid)
        }
        refreshBottomViews()
    }

    /**
     * Decodes the image once and cuts every cell in sequence, recording each file with notify
     * false. On success it refreshes the list a single time and disables the button; on error it
     * shows a toast. The progress dialog is dismissed on both outcomes through doOnTerminate.
     */
    private fun saveAllFiles() {
        BitmapLoader.instance.decodeBitmap(uri.path!!, -1, -1)
            .subscribeOn(Schedulers.io())
            .flatMapCompletable { bitmap ->
                sliceAllAndSave(bitmap, xCount, yCount)
                    .doOnNext { (image, file) -> addToSavedSlicesInImageList(image, file, false) }
                    .ignoreElements()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgressDialog(R.string.dialog_loading_exporting_message) }
            .doOnTerminate { dismissProgressDialog() }
            .subscribe({
                recyclerView.scheduleLayoutAnimation()
                adapter.notifyDataSetChanged()
                // Disabled only after success, so after a failure the button stays usable.
                saveAllButton.isEnabled = false
                saveAllButton.alpha = .5f
                Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
                refreshBottomViews()
            }) { e->
                Timber.e(e)
                Toast.makeText(this, R.string.toast_error_message_generic, Toast.LENGTH_LONG).show()
            }
            .untilDestroy()
    }

    /**
     * Callers in this file pass notify false and refresh the adapter themselves once all updates
     * are done.
     */
    fun addToSavedSlicesInImageList(image: CoordinateInImage, file: File, notify: Boolean = true) {
        savedSlicesInImage[image] = file
        adapter.addToSavedList(image, file, notify)
    }

    private fun addToSharedImagesInGridList(coordinate: CoordinateInGrid, notify: Boolean = true) {
        // The membership check keeps the list free of duplicates for the size-based checks, but
        // the adapter is called every time.
        if (coordinate !in sharedImagesInGrid) sharedImagesInGrid.add(coordinate)
        adapter.addToSharedList(coordinate, notify)
    }

    /**
     * concat subscribes to each tile only after the previous one finishes, so tiles are cut and
     * saved one at a time. For 2 columns by 2 rows the numbers go 1:(1,1), 2:(0,1), 3:(1,0),
     * 4:(0,0).
     */
    fun sliceAllAndSave(bitmap: Bitmap, columns: Int, rows: Int): Observable<Pair<CoordinateInImage, File>> {
        val observables = mutableListOf<Observable<Pair<CoordinateInImage, File>>>()
        var number = 1

        // Slices are numbered starting from the bottom-right cell
        for (y in rows - 1 downTo 0) {
            for (x in columns - 1 downTo 0) {
                val coordinate = CoordinateInImage(x, y, columns, rows)
                // A copy is taken because Kotlin lambdas capture a var by reference, so the log in
                // doOnSuccess would otherwise see the final counter value.
                val photoNumber = number
                val observable = sliceAndSave(bitmap, x, y, columns, rows, photoNumber)
                        .doOnSuccess { Timber.d("$photoNumber: x: ${coordinate.x} y: ${coordinate.y}") }
                        .map { file -> Pair(coordinate, file) }
                        .toObservable()
                observables.add(observable)

                number++
            }
        }
        return Observable.concat(observables.toList())
    }

    /**
     * Cuts the cell, saves it under photoNumber in inputCompressFormat, then emits the file only
     * after the media scan completes.
     */
    private fun sliceAndSave(bitmap: Bitmap, startX: Int, startY: Int, columns: Int, rows: Int, photoNumber: Int): Single<File> {
        return BitmapSplitter.INSTANCE.cropGridCellAsync(bitmap, startX, startY, columns, rows)
                .flatMap { croppedBitmap ->
                    BitmapSplitter.INSTANCE.saveTileAsync(croppedBitmap, photoNumber, inputCompressFormat)
                }
                .flatMap { file ->
                    MediaScanHelper.scanFiles(this, file).toSingleDefault(file)
                }
    }

    /**
     * Resets both containers to visible, then picks the bottom text from xCount and the highest
     * shared post. With one or two columns, the move buttons show only before the first share, so
     * startX stays fixed for every share.
     */
    private fun refreshBottomViews() {
        moveGridContainer.visibility = View.VISIBLE
        bottomButtonsContainer.visibility = View.VISIBLE
        when (xCount) {
            3 -> {
                leftButton.visibility = View.GONE
                rightButton.visibility = View.GONE
                if (hasStartedSharing) {
                    // Picks the highest post number; for example, with posts 1 and 2 shared, the
                    // text asks for number 3.
                    val headSharedImagesInGrid = sharedImagesInGrid.asSequence().sortedByDescending { it.getNumberOfPost() }.first()
                    if (headSharedImagesInGrid.isLastPost()) {
                        bottomTextTextView.text = getString(R.string.grid_preview_bottom_text_three_column)
                    } else {
                        val nextNumberInSlices = headSharedImagesInGrid.getNumberOfPost() + 1
                        bottomTextTextView.text = getString(R.string.grid_preview_bottom_text_three_columns_with_number, nextNumberInSlices)
                    }
                } else {
                    bottomTextTextView.setText(R.string.grid_preview_bottom_text_three_columns_start_with_one)
                }
            }
            1, 2 -> {
                if (!hasStartedSharing) {
                    leftButton.visibility = View.VISIBLE
                    rightButton.visibility = View.VISIBLE
                } else {
                    leftButton.visibility = View.GONE
                    rightButton.visibility = View.GONE
                }
                if (hasStartedSharing) {
                    val headSharedImagesInGrid = sharedImagesInGrid.asSequence().sortedByDescending { it.getNumberOfPost() }.first()
                    if (headSharedImagesInGrid.isLastPost()) {
                        bottomTextTextView.text = getString(R.string.grid_preview_bottom_text_one_or_two_columns)
                    } else {
                        val nextNumberInSlices = headSharedImagesInGrid.getNumberOfPost() + 1
                        bottomTextTextView.text = getString(R.string.grid_preview_bottom_text_one_or_two_columns_with_number, nextNumberInSlices)
                    }
                } else {
                    bottomTextTextView.setText(R.string.grid_preview_bottom_text_one_or_two_columns_start_with_one_with_adjust)
                }
                controlMoveGridButtonsEnability()
            }
        }

        // Runs last, so it overrides the VISIBLE set at the top once sharing is finished.
        if (hasFinishedSharing) {
            bottomButtonsContainer.visibility = View.GONE
        }
    }

    /**
     * Disables a button by dimming it to 0.25 alpha at each end of the startX range. Any xCount
     * other than 1 or 2 throws, and a startX outside the listed values leaves the buttons as they
     * were.
     */
    private fun controlMoveGridButtonsEnability() {
        when (xCount) {
            1 -> {
                when (adapter.startX) {
                    0 -> {
                        leftButton.isEnabled = false
                        leftButton.alpha = 0.25F
                        rightButton.isEnabled = true
                        rightButton.alpha = 1F
                    }
                    1 -> {
                        leftButton.isEnabled = true
                        leftButton.alpha = 1F
                        rightButton.isEnabled = true
                        rightButton.alpha = 1F
                    }
                    2 -> {
                        leftButton.isEnabled = true
                        leftButton.alpha = 1F
                        rightButton.isEnabled = false
                        rightButton.alpha = 0.25F
                    }
                }
            }
            2 -> {
                when (adapter.startX) {
                    0 -> {
                        leftButton.isEnabled = false
                        leftButton.alpha = 0.25F
                        rightButton.isEnabled = true
                        rightButton.alpha = 1F
                    }
                    1 -> {
                        leftButton.isEnabled = true
                        leftButton.alpha = 1F
                        rightButton.isEnabled = false
                        rightButton.alpha = 0.25F
                    }
                }
            }
            else -> {
                throw RuntimeException("xCount is $xCount")
            }
        }
    }

    /**
     * Falls back to the muted pair only when both vibrant swatches are missing; if just one is
     * missing, its views keep their current colours.
     */
    fun setupViewsWithPalette(palette: Palette) {
        var toolbarSwatch: Palette.Swatch? = palette.vibrantSwatch
        var activeWidgetSwatch = palette.darkVibrantSwatch
        if (toolbarSwatch == null && activeWidgetSwatch == null) {
            toolbarSwatch = palette.mutedSwatch
            activeWidgetSwatch = palette.darkMutedSwatch
        }
        if (toolbarSwatch != null) {
            toolbarColor = toolbarSwatch.rgb
            // Derived with the same ColorScaler.scaleColor factor of 0.8 that initAppBar uses for
            // its default.
            statusBarColor = ColorScaler.scaleColor(toolbarSwatch.rgb, 0.8f)
            appBarLayout.setBackgroundColor(toolbarColor)
            applyStatusBarColor(this, statusBarColor)
        }
        if (activeWidgetSwatch != null) {
            activeWidgetColor = activeWidgetSwatch.rgb
            leftButton.setColorFilter(activeWidgetColor)
            rightButton.setColorFilter(activeWidgetColor)
        }
    }

    /**
     * The ad is requested only if the user is not premium at setup, and onAdLoaded checks again so
     * a banner that loads later stays hidden for premium users.
     */
    private fun setupAds() {
        if (!BillingHelper.instance.isPremium2()) {
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    if (!BillingHelper.instance.isPremium2()) {
                        adView.visibility = View.VISIBLE
                    }
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    AdRequestHelper.instance.logAdLoadFailure(errorCode, "Preview Grid Banner")
                }
            }
            loadBannerAd(adView)
        }
    }

    /**
     * Applies dark gray defaults until setupViewsWithPalette replaces them, and pads the app bar
     * by the status bar height so the toolbar sits below the status bar.
     */
    private fun initAppBar() {
        val defaultToolbarColor = ContextCompat.getColor(this, R.color.dark_gray)
        val defaultStatusBarColor = ColorScaler.scaleColor(defaultToolbarColor, 0.8f)
        appBarLayout.updatePadding(top = getStatusBarHeight(this))
        applyStatusBarColor(this, defaultStatusBarColor)
        appBarLayout.setBackgroundColor(defaultToolbarColor)
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setTitle(R.string.grid_preview_toolbar_title)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_action_arrow_back)
        setSupportActionBar(toolbar)
    }

    /**
     * Nothing runs until subscription, and it then runs on the subscribing scheduler, which is io
     * in initViews.
     */
    fun generatePalette(bitmap: Bitmap): Single<androidx.palette.graphics.Palette> {
        return Single.fromCallable {
            Palette.from(bitmap).generate()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.ucrop_menu_grid_preview, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Done counts as finished if every cell is shared or every tile is saved; otherwise the dialog
     * asks first. In both cases the result is RESULT_OK, and the super result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item.itemId == R.id.menu_done) {
            if (!hasFinishedSharing && !hasSavedAllImages) {
                showNotFinishedYetDialog(this) { _, _ ->
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            } else {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Uses the same finished rule as the done item before letting the default back handling run.
     */
    override fun onBackPressed() {
        if (!hasFinishedSharing && !hasSavedAllImages) {
            showNotFinishedYetDialog(this) { _, _ ->
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * onConfirm becomes the positive listener, and the null negative listener only closes the
     * dialog.
     */
    private fun showNotFinishedYetDialog(activity: PreviewGridActivity, onConfirm: (DialogInterface, Int) -> Unit) {
        AlertDialog.Builder(activity)
                .setTitle(R.string.grid_preview_dialog_not_finished_yet_title)
                .setMessage(R.string.grid_preview_dialog_not_finished_yet_message)
                .setPositiveButton(R.string.grid_preview_dialog_not_finished_yet_positive, onConfirm)
                .setNegativeButton(R.string.no, null).show()
    }
}
