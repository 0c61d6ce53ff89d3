/*
 * Lets the user frame an image inside an adjustable aspect ratio, behind which sits either a solid
 * color or a blurred copy of the image, with a scale slider, and returns the chosen parameters as
 * the activity result instead of a rendered file. initViews connects billing, sets up ads, creates
 * the overlay and controls, then loadBitmap decodes the input off the main thread, renders a first
 * preview and builds a Palette that fills the color list, tints the controls and restores saved
 * options. Slider, color and blur changes all go through refreshPreview, which pushes the current
 * state into previewImageView and starts a blur job when no blurred bitmap is cached. The blocked
 * flag, the overlay view and the options menu move together: while blocked, the confirm item is
 * hidden and an animated loader shows. Confirming writes result extras through setCropResult or
 * setBlurResult, saves the options to SettingsStore and finishes the activity.
 */
package pt.muffin.instapanorama.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Animatable
import android.net.Uri
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.ads.AdListener
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxSeekBar
import com.alrefen.shared.activity.BaseActivity
import com.alrefen.shared.image.AdRequestHelper
import com.alrefen.shared.image.BillingHelper
import com.alrefen.shared.image.BitmapBlur
import com.alrefen.shared.image.BitmapProcessor
import com.alrefen.shared.image.SettingsStore
import com.alrefen.shared.image.TransitionHelper
import com.alrefen.shared.image.click.ViewClicksKt.clicks
import com.alrefen.shared.image.click.ViewClickKt.setClickHandler
import com.alrefen.shared.image.AdLoadersKt.loadBannerAd
import com.alrefen.shared.image.ColorScaler.scaleColor
import com.alrefen.shared.image.ImageViewKt.setDrawableResource
import com.alrefen.shared.toolbar.WindowKt.applyStatusBarColor
import com.alrefen.shared.toolbar.ClampKt.clamp
import com.alrefen.shared.toolbar.PaletteKt.generatePalette
import com.alrefen.shared.model.ExifData
import com.alrefen.shared.model.ImageSize
import com.alrefen.shared.model.fromBitmap
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.task.BitmapLoadTask
import com.yalantis.ucrop.util.BitmapLoadUtils
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.activity_nocrop.*
import pt.muffin.instapanorama.R
import pt.muffin.instapanorama.colorpicker.ColorPickerAdapter as SquareColorsRecyclerViewAdapter
import timber.log.Timber

/**
 * Receives onColorSelected and onBlurClick from the color adapter, which is built with this
 * activity as its listener.
 */
class NoCropActivity : BaseActivity(), SquareColorsRecyclerViewAdapter.SelectionListener {
    override val layoutId: Int = R.layout.activity_nocrop
    /**
     * Created on first use, which is setupColorsAndBlur attaching it to the list;
     * restoreSettingsFromPrefs later drives its selection.
     */
    private val squareColorsRecyclerViewAdapter: SquareColorsRecyclerViewAdapter by lazy {
        SquareColorsRecyclerViewAdapter(this)
    }
    /**
     * Built once by ensureBlockingView and added to squarePhotobox; show and hide only animate its
     * alpha and clickability.
     */
    private var blockingView: View? = null
    /**
     * These four colors get resource defaults in setupUi, and applyPaletteColors overwrites
     * toolbar, status bar and accent colors when the palette has matching swatches.
     */
    private var toolbarColor: Int = 0
    private var statusBarColor: Int = 0
    private var accentColor: Int = 0
    private var toolbarIconColor: Int = 0
    @DrawableRes
    private var closeIconRes = 0
    @DrawableRes
    private var checkIconRes = 0
    @DrawableRes
    private var cropIconRes = 0
    private lateinit var title: String
    /**
     * Set on the main thread once decoding succeeds; refreshPreview returns early until then,
     * because slider listeners already fire during setup.
     */
    private lateinit var foregroundBitmap: Bitmap

    /**
     * True while the background is a blur rather than selectedColor; onColorSelected clears it and
     * onBlurClick sets it.
     */
    private var blurSelected: Boolean = false
    /**
     * Cache of the blurred background for the current blurRadius; the blur slider sets it to null
     * so the next refresh blurs again.
     */
    private var blurredBitmap: Bitmap? = null
    /**
     * Non-null only between subscription and termination of a blur job, which lets the next
     * refresh cancel it.
     */
    private var blurDisposable: Disposable? = null
    /**
     * Starts true, so the menu shows the loader and the overlay, though transparent, is clickable
     * and swallows touches until the first hideBlockingOverlay; showBlockingOverlay returns early
     * on this first load.
     */
    private var blocked = true

    private var selectedColor: Int = Color.WHITE
    /**
     * Computed once and used as both width and height limit when decoding.
     */
    private val maxBitmapSize: Int by lazy {
        BitmapLoadUtils.calculateMaxBitmapSize(this)
    }
    /**
     * Filled from the decoded bitmap only when the intent's resolution is not valid;
     * resolutionValue prefers it over the extra.
     */
    private var resolution: ImageSize? = null

    /**
     * Radius is blur slider progress plus one, so the 0..332 slider gives radii 1..333.
     */
    private var blurRadius: Int = 35
    /**
     * These getters read the launching intent again on every access; nothing is cached.
     */
    private val inputUri: Uri
        get() = getInputUriExtra(intent)

    private val outputUri: Uri get() = getOutputUri(intent)
    private val compressFormat: Bitmap.CompressFormat
        get() = getCompressFormat(intent)
    private val inputExtension: String
        get() = getInputExtension(intent)

    private val exifInfo: ExifData?
        get() = getExifInfoExtra(intent)

    private val resolutionValue: ImageSize
        get() = resolution ?: getResolutionExtra(intent)

    /**
     * Null when the extra is absent; a value hides the aspect ratio tab and overrides the slider
     * in the result.
     */
    private val forceAspectRatio: Double?
        get() = getForceAspectRatio(intent)

    private val screenWidthPixels: Int
        get() = resources.displayMetrics.widthPixels

    /**
     * Slider spans 66..100, so the scale is 0.66..1.0; progress 80 gives 0.8.
     */
    private val scaleValue: Double
        get() = squareScaleSeekBar.progress.toDouble() / 100.0
    private var darkBackground: Boolean = true

    /**
     * setupUi runs before loadBitmap so seek bar ranges and listeners exist before the first
     * refresh reads them, and the overlay exists before the load's transformer toggles it.
     */
    override fun initViews() {
        BillingHelper.instance.connect(this, "NoCropActivity")
        setupAds()
        ensureBlockingView()
        setupUi()
        loadBitmap()
        selectDefaultTab()
    }

    /**
     * Runs after the palette has filled the color list, so a saved color can be selected there;
     * each progress assignment fires its listener and re-renders.
     */
    private fun restoreSettingsFromPrefs() {
        // A forced ratio keeps the slider where setupAspectRatioControls put it.
        if (SettingsStore.loadLastStickyImageOptionsNoCropAspectRatio && forceAspectRatio == null) {
            squareAspectRatioSeekBar.progress =
                aspectRatioToProgress(SettingsStore.stickyImageOptionsLastNoCropAspectRatio.toDouble())
        }

        if (SettingsStore.loadLastStickyImageOptionsNoCropBackground) {
            if (SettingsStore.stickyImageOptionsLastNoCropBackgroundIsBlur) {
                blurRadius = SettingsStore.stickyImageOptionsLastNoCropBackgroundBlurRadius
                // Progress is radius minus one so that the listener, which adds one back, yields
                // the saved radius again and drops any cached blur.
                blurSeekBar.progress = blurRadius - 1
                squareColorsRecyclerViewAdapter.selectBlur()
            } else {
                squareColorsRecyclerViewAdapter.selectColor(
                    SettingsStore.stickyImageOptionsLastNoCropBackground,
                    true
                )
            }
        }

        if (SettingsStore.loadLastStickyImageOptionsNoCropScale) {
            // The stored scale is a fraction: 0.85 becomes progress 85.
            squareScaleSeekBar.progress =
                (SettingsStore.stickyImageOptionsLastNoCropScale * 100F).roundToInt()
        }
    }

    override fun onStart() {
        super.onStart()
        // Subscribed on each start and disposed on stop; a premium emission only hides the banner
        // and never shows it again.
        addDisposableUntilStop(
            BillingHelper.instance.premiumState
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { isPremium ->
                    if (isPremium) {
                        adView.visibility = View.GONE
                    }
                }
        )
    }

    /**
     * The cached blurred bitmap is kept, so switching back to blur reuses it without a new job.
     */
    override fun onColorSelected(@ColorInt color: Int) {
        blurSelected = false
        selectedColor = color
        refreshPreview()
    }

    /**
     * First tap selects blur; a second tap while it is selected opens the radius panel and marks
     * the hint learned, which stops the toast from showing.
     */
    override fun onBlurClick() {
        if (blurSelected) {
            blurRadiusContainer.isVisible = true
            SettingsStore.hasLearnedToBlur = true
        } else {
            blurSelected = true
            refreshPreview()

            if (!SettingsStore.hasLearnedToBlur) {
                Toast.makeText(this, R.string.change_blur_hint, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Loads the main bitmap (foreground) in a processing thread, extracts its dominant colors
     * for the palette and triggers the first preview render.
     */
    private fun loadBitmap() {
        // Decoding runs on io, the bitmap is stored and previewed on main, the palette is built
        // back on io and applied on main; the transformer's subscribe hook fires when the whole
        // chain is subscribed, so the overlay spans decoding and palette.
        addDisposable(
            BitmapLoadUtils.decodeBitmapSingle(
                this,
                inputUri,
                outputUri,
                maxBitmapSize,
                maxBitmapSize
            )
                .subscribeOn(Schedulers.io())
                .map(BitmapExtractor)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    foregroundBitmap = it
                    // Gives the fit button a real image ratio when the caller passed no valid
                    // size.
                    if (!resolutionValue.isValid) {
                        resolution = fromBitmap(foregroundBitmap)
                    }
                    // The first render happens before the palette exists, with default colors.
                    refreshPreview()
                }
                .observeOn(Schedulers.io())
                .flatMapObservable(PaletteCreator)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(loadingTransformer<Palette>())
                .subscribe({
                    // Colors go in before restore so that selectColor can find a saved color among
                    // them.
                    fillColorChoices(it)
                    applyPaletteColors(it)
                    restoreSettingsFromPrefs()
                }) {
                    // A failure in decoding or palette generation closes the activity with an
                    // error result.
                    Timber.e(it)

                    setErrorResult(it)
                    finish()
                    TransitionHelper.instance.fadeOut(this)
                }
        )
    }

    /**
     * Refreshes the preview using current screen size, current selected color and blur settings.
     */
    private fun refreshPreview() {
        if (!::foregroundBitmap.isInitialized) {
            return
        }

        // Every refresh cancels any blur still running, even for a color or ratio change, and
        // hides its overlay, since a cancelled blur never terminates. If blur is still selected
        // and no blurred bitmap is cached yet, the blur is started again below.
        blurDisposable?.run { dispose(); hideBlockingOverlay() }

        if (blurSelected) {
            if (blurredBitmap == null) {
                // With a zero radius no job runs: the foreground itself becomes the cached
                // background and the recursive call takes the cached branch.
                if (blurRadius == 0) {
                    blurredBitmap = foregroundBitmap
                    refreshPreview()
                } else {
                    // The blur reads the image again from inputUri; a result wider than the screen
                    // is downscaled to screen width, and if resizing fails the unscaled bitmap is
                    // used.
                    addDisposable(
                        BitmapBlur.instance.blurFromUri(this, inputUri, blurRadius).toObservable()
                            .subscribeOn(Schedulers.io())
                            .flatMap {
                                if (it.width > screenWidthPixels) {
                                    BitmapProcessor.INSTANCE.resizeAsync(it, screenWidthPixels)
                                        .onErrorReturnItem(it).toObservable()
                                } else {
                                    Observable.just(it)
                                }
                            }
                            .doOnNext {
                                // Stored on the io thread before the switch to main, so a later
                                // refresh reuses it.
                                blurredBitmap = it
                            }
                            .doOnSubscribe {
                                // Keeping the disposable here is what lets the cancel step at the
                                // top of refreshPreview stop this job.
                                blurDisposable = it
                            }
                            .doAfterTerminate {
                                blurDisposable = null
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .compose(loadingTransformer<Bitmap>())
                            .subscribe({
                                // The view gets both the blurred background and the selected
                                // color, with ratio and scale read from the sliders at delivery
                                // time.
                                previewImageView.apply {
                                    foregroundBitmap = this@NoCropActivity.foregroundBitmap
                                    backgroundBitmap = it
                                    color = this@NoCropActivity.selectedColor
                                    targetRatio = progressToAspectRatio()
                                    scale = scaleValue
                                }
                            }, {
                                // blurredBitmap stays null on failure, so the next refresh starts
                                // the blur again.
                                Timber.e(it)
                                Toast.makeText(
                                    this,
                                    R.string.toast_error_message_generic,
                                    Toast.LENGTH_LONG
                                ).show()
                            })
                    )
                }
            } else {
                previewImageView.apply {
                    foregroundBitmap = this@NoCropActivity.foregroundBitmap
                    // Non-null here because this is the cached branch.
                    backgroundBitmap = blurredBitmap!!
                    color = this@NoCropActivity.selectedColor
                    targetRatio = progressToAspectRatio()
                    scale = scaleValue
                }
            }
        } else {
            previewImageView.apply {
                foregroundBitmap = this@NoCropActivity.foregroundBitmap
                // Clearing the background bitmap lets the selected color fill the frame.
                backgroundBitmap = null
                color = this@NoCropActivity.selectedColor
                targetRatio = progressToAspectRatio()
                scale = scaleValue
            }
        }
    }

    /**
     * Applies extracted palette colors to the toolbar and accent components.
     */
    private fun applyPaletteColors(palette: Palette) {
        // Light swatches are used only when both vibrant and dark vibrant are missing; if just one
        // is missing, that part keeps its previous color.
        var statusColor = palette.vibrantSwatch
        var accentColorSwatch = palette.darkVibrantSwatch

        if (statusColor == null && accentColorSwatch == null) {
            statusColor = palette.lightVibrantSwatch
            accentColorSwatch = palette.lightMutedSwatch
        }

        if (statusColor != null) {
            toolbarColor = statusColor.rgb
            // The status bar gets the toolbar color run through scaleColor with factor 0.8.
            statusBarColor = scaleColor(statusColor.rgb, 0.8f)
            applyToolbarStyle()
        }

        if (accentColorSwatch != null) {
            accentColor = accentColorSwatch.rgb
            updateStateIcons()
            updateBlurSeekBar()
            updateAspectRatioSeekBar()
            updateScaleSeekBar()
        }
    }

    /**
     * Updates aspect ratio seek bar colors using the resolved accent color.
     */
    private fun updateAspectRatioSeekBar() {
        tintSeekBar(squareAspectRatioSeekBar, accentColor)
    }

    /**
     * Updates scale seek bar colors using the resolved accent color.
     */
    private fun updateScaleSeekBar() {
        tintSeekBar(squareScaleSeekBar, accentColor)
    }

    /**
     * Updates blur seek bar colors using the resolved accent color.
     */
    private fun updateBlurSeekBar() {
        tintSeekBar(blurSeekBar, accentColor)
    }

    /**
     * SRC_IN replaces the drawable's colors with the given one while keeping its alpha, so track
     * and thumb take the accent color.
     */
    private fun tintSeekBar(seekBar: SeekBar, @ColorInt color: Int) {
        seekBar.progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        seekBar.thumb.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Builds the color chooser from the provided palette, always including white and black.
     */
    private fun fillColorChoices(palette: Palette) {
        // White and black always lead, followed by one entry per palette swatch in palette order;
        // equal colors are not merged.
        val items = mutableListOf(
            SquareColorsRecyclerViewAdapter.ColorItem(Color.WHITE, "W"),
            SquareColorsRecyclerViewAdapter.ColorItem(Color.BLACK, "B")
        )

        for (swatch in palette.swatches) {
            // The label is the swatch's title text color written as a decimal integer.
            items += SquareColorsRecyclerViewAdapter.ColorItem(
                swatch.rgb,
                swatch.titleTextColor.toString()
            )
        }

        squareColorsRecyclerViewAdapter.setColors(items)
    }

    /**
     * Resource defaults here hold until applyPaletteColors replaces them with palette colors.
     */
    private fun setupUi() {
        statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDarkLegacy)
        toolbarColor = ContextCompat.getColor(this, R.color.colorAccentLegacy)
        accentColor = ContextCompat.getColor(this, R.color.colorAccentLegacy)
        toolbarIconColor = ContextCompat.getColor(this, android.R.color.white)
        closeIconRes = R.drawable.ic_close_black_24dp
        checkIconRes = R.drawable.ic_check_black_24dp
        cropIconRes = R.drawable.ucrop_vector_ic_nocrop_black_24dp

        title = resources.getString(R.string.nocrop)

        applyToolbarStyle()

        // State tabs: bind taps on all three state buttons.
        addDisposable(clicks(wrapperStateColors, null).subscribe {
            stateClickListener.onClick(wrapperStateColors)
        })

        addDisposable(clicks(wrapperStateSquareAspectRatio, null)
            .subscribe {
                stateClickListener.onClick(wrapperStateSquareAspectRatio)
            })

        addDisposable(clicks(wrapperStateSquareScale, null)
            .subscribe {
                stateClickListener.onClick(wrapperStateSquareScale)
            })

        // A long press on the frame or the preview flips the backdrop between jet black and white;
        // it changes only this screen, not the result.
        addDisposable(RxView.longClicks(squareFrameContainer)
            .subscribe {
                darkBackground = !darkBackground
                updateBackgroundColorView()
            })

        addDisposable(RxView.longClicks(previewImageView)
            .subscribe {
                darkBackground = !darkBackground
                updateBackgroundColorView()
            })

        // The aspect ratio listener is attached before its initial progress is set, so the label
        // is filled at once while the preview skips rendering until a bitmap exists.
        setupAspectRatioControls()
        setupColorsAndBlur()
        setupScaleControls()
        updateStateIcons()
    }

    private fun updateBackgroundColorView() {
        val color = if (darkBackground) {
            ContextCompat.getColor(this, R.color.jet_black)
        } else {
            Color.WHITE
        }
        squareFrameContainer.setBackgroundColor(color)
    }

    private fun updateStateIcons() {
        setDrawableResource(stateColorsImageView, R.drawable.ic_palette_black_24dp, accentColor)
        setDrawableResource(stateSquareAspectRatioImageView, R.drawable.ic_square_ratio, accentColor)
        setDrawableResource(stateSquareScaleImageView, R.drawable.ucrop_ic_scale, accentColor)
    }

    private fun setupColorsAndBlur() {
        colorsRecyclerView.run {
            layoutManager = LinearLayoutManager(this@NoCropActivity, LinearLayoutManager.HORIZONTAL, false)
            // setHasFixedSize(false) lets the list's size change as the palette colors arrive.
            colorsRecyclerView.setHasFixedSize(false)
            adapter = squareColorsRecyclerViewAdapter
        }

        setClickHandler(blurBackButton) {
            blurRadiusContainer.isVisible = false
        }

        blurRadiusTextView.text = blurRadius.toString()
        blurSeekBar.progress = blurRadius
        // Every change, programmatic ones included, drops the cached blur and refreshes, which
        // cancels a running blur and starts one at the new radius.
        blurSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                blurRadius = progress.blurRadiusFromProgressValue()
                blurRadiusTextView.text = blurRadius.toString()
                blurredBitmap = null
                refreshPreview()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
        // Max 332 means radii 1..333 after the plus-one mapping.
        blurSeekBar.max = 332
    }

    /**
     * Adapts generatePalette's single result to an Observable for flatMapObservable in loadBitmap.
     */
    private object PaletteCreator : Function<Bitmap, Observable<Palette>> {
        override fun apply(bitmap: Bitmap): Observable<Palette> {
            return generatePalette(bitmap).toObservable()
        }
    }

    /**
     * Applies color/title values to the toolbar.
     */
    private fun applyToolbarStyle() {
        // Called from setupUi with defaults and again from applyPaletteColors with palette colors.
        applyStatusBarColor(this, statusBarColor)
        toolbar.setBackgroundColor(toolbarColor)
        toolbar.setTitleTextColor(toolbarIconColor)
        toolbar.setTitle(R.string.nocrop)

        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same resource.
        val closeIcon = ContextCompat.getDrawable(this, closeIconRes)!!.mutate().apply {
            setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_ATOP)
        }
        toolbar.navigationIcon = closeIcon

        // Registering the toolbar as action bar routes its close icon to android.R.id.home in
        // onOptionsItemSelected.
        setSupportActionBar(toolbar)
    }

    /**
     * Unwraps the decoded bitmap from the worker result for the map step in loadBitmap.
     */
    private object BitmapExtractor : Function<BitmapLoadTask.BitmapWorkerResult, Bitmap> {
        override fun apply(result: BitmapLoadTask.BitmapWorkerResult): Bitmap {
            return result.bitmap
        }
    }

    /**
     * Loads and binds banner ads, or hides the ad view for premium users.
     */
    private fun setupAds() {
        // Premium is checked now and again when an ad loads; onStart can also hide the banner
        // later.
        if (BillingHelper.instance.isPremium2()) {
            adView.isVisible = false
        } else {
            // INVISIBLE keeps the banner's space in the layout until an ad arrives.
            adView.visibility = View.INVISIBLE
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // Checked again because premium can turn on between the request and the load.
                    if (!BillingHelper.instance.isPremium2()) {
                        adView.visibility = View.VISIBLE
                    }
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    AdRequestHelper.instance.logAdLoadFailure(errorCode, "NoCrop Banner")
                }
            }
            loadBannerAd(adView)
        }
    }

    /**
     * Lazily creates the blocking overlay view used while processing.
     */
    private fun ensureBlockingView(): View {
        // Full-size over squarePhotobox and clickable, so while visible it takes the touches meant
        // for the frame; it starts fully transparent.
        if (blockingView == null) {
            blockingView = View(this).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
                )
                isClickable = true
                setBackgroundColor(Color.parseColor("#33000000"))
                alpha = 0f
                squarePhotobox.addView(this)
            }
        }

        return blockingView!!
    }

    private fun setupAspectRatioControls() {
        addDisposable(clicks(squareAspectRatioResetButton, null)
            .subscribe {
                // Progress 472 maps to frame height 1080, a 1:1 ratio.
                squareAspectRatioSeekBar.progress = 472
            })

        addDisposable(clicks(squareAspectRatioFitButton, null)
            .subscribe {
                // Fit maps the image ratio to a frame height: ratio 1.5 gives 1080 / 1.5 = 720 and
                // progress 112; ratio 0.5 is clamped to 0.8, giving 1350 and progress 742.
                val progress = (1080 / clamp(
                    resolutionValue.getAspectRatio(),
                    0.8,
                    16.0 / 9.0
                )).toInt()
                squareAspectRatioSeekBar.progress = (progress - 608)
            })

        // Max 742 covers frame heights 608..1350, from about 1.78 (16:9) down to 0.8.
        squareAspectRatioSeekBar.max = 742
        squareAspectRatioSeekBar.setOnSeekBarChangeListener(aspectRatioListener)
        squareAspectRatioSeekBar.progress = 472

        val forcedAspectRatio = forceAspectRatio
        // With a forced ratio the tab and its pane are hidden, but the slider still holds the
        // ratio that the preview reads.
        if (forcedAspectRatio != null) {
            wrapperStateSquareAspectRatio.visibility = View.GONE
            layoutSquareAspectRatio.visibility = View.GONE
            squareAspectRatioSeekBar.progress = aspectRatioToProgress(forcedAspectRatio)
        }
    }

    private fun setupScaleControls() {
        // Scale range 66..100 percent, read by scaleValue as 0.66..1.0.
        squareScaleSeekBar.min = 66
        squareScaleSeekBar.max = 100
        // RxSeekBar.changes emits the current value on subscription, so the label is filled right
        // away.
        addDisposable(RxSeekBar.changes(squareScaleSeekBar)
            .subscribe {
                updateScaleLabel(it)
                refreshPreview()
            })

        // Sets the aspect ratio slider to square again and, if a ratio is forced, hides its tab
        // and applies that ratio, as setupAspectRatioControls does.
        squareAspectRatioSeekBar.progress = 472
        val forcedAspectRatio = forceAspectRatio
        if (forcedAspectRatio != null) {
            wrapperStateSquareAspectRatio.visibility = View.GONE
            layoutSquareAspectRatio.visibility = View.GONE
            squareAspectRatioSeekBar.progress = aspectRatioToProgress(forcedAspectRatio)
        }
    }

    /**
     * Aspect ratio change callback.
     */
    private val aspectRatioListener = object : SeekBar.OnSeekBarChangeListener {
        // Adds 608 back to get the frame height: progress 292 gives 900, shown as 1.20:1.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            val newProgress = seekBar.progress + 608
            updateAspectRatioText(newProgress)
            refreshPreview()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {

        }
    }

    /**
     * Updates visual text for common aspect ratio steps.
     */
    private fun updateAspectRatioText(currentProgress: Int) {
        if (textViewSquareAspectRatio != null) {
            // Four heights get fixed labels; others are computed, so height 720 shows 1.500:1 and
            // height 1200 shows 1:1.111.
            val text: String = when (currentProgress) {
                608 -> "1.77:1 (16:9)"
                900 -> "1.20:1 (6:5)"
                1080 -> "1:1"
                1350 -> "1:1.25 (4:5)"
                else -> if (1080 > currentProgress) {
                    String.format(Locale.US, "%.3f:1", 1080.toFloat() / currentProgress)
                } else if (1080 < currentProgress) {
                    String.format(Locale.US, "1:%.3f", currentProgress.toFloat() / 1080)
                } else {
                    ""
                }
            }
            textViewSquareAspectRatio.text = text
        }
    }

    private fun updateScaleLabel(progress: Int) {
        textViewSquareScale.text = "$progress %"
    }

    /**
     * Seek bar progress is the frame height minus 608 for a width of 1080, so 472 is square.
     */
    private fun aspectRatioToProgress(value: Double): Int {
        // The two endpoint ratios map exactly, without rounding; other ratios map to 1080 / ratio
        // clamped to 608..1350, so 1.5 gives 720 and progress 112, and 2.0 gives 540, clamped to
        // 608 and progress 0.
        val progress = when (value) {
            16.0 / 9.0 -> 608
            0.8 -> 1350
            else -> clamp(
                (1080 / value).roundToInt(),
                608,
                1350
            )
        }
        return progress - 608
    }

    /**
     * Inverse of aspectRatioToProgress: progress 112 gives height 720 and ratio 1.5; the result
     * stays within 0.8..16/9.
     */
    private fun progressToAspectRatio(progress: Int = squareAspectRatioSeekBar.progress): Double {
        return when (progress + 608) {
            608 -> 16.0 / 9.0
            1350 -> 0.8
            else -> {
                val progressValue =
                    1080.toDouble() / (progress + 608)
                clamp(progressValue, 0.8, 16.0 / 9.0)
            }
        }
    }

    /**
     * Selects one state pane and updates tab/state UI accordingly.
     */
    private fun selectTabView(@IdRes tabId: Int) {
        // Exactly one tab is marked selected and only its pane is visible; an unknown id hides all
        // three.
        wrapperStateColors.isSelected = tabId == R.id.wrapperStateColors
        wrapperStateSquareAspectRatio.isSelected = tabId == R.id.wrapperStateSquareAspectRatio
        wrapperStateSquareScale.isSelected = tabId == R.id.wrapperStateSquareScale

        layoutSquareColors.visibility =
            if (tabId == R.id.wrapperStateColors) View.VISIBLE else View.GONE
        layoutSquareAspectRatio.visibility =
            if (tabId == R.id.wrapperStateSquareAspectRatio) View.VISIBLE else View.GONE
        layoutSquareScale.visibility =
            if (tabId == R.id.wrapperStateSquareScale) View.VISIBLE else View.GONE
    }

    private fun selectDefaultTab() {
        selectTabView(R.id.wrapperStateColors)
    }

    private fun setErrorResult(throwable: Throwable) {
        // Sets the error result with the throwable under UCrop's error key; loadBitmap calls
        // finish right after.
        setResult(98, Intent().putExtra(UCrop.EXTRA_ERROR, throwable))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_square, menu)

        // Changing colours of toolbar items
        val menuItemLoader = menu.findItem(R.id.menu_loader)
        // The loader icon is tinted for the toolbar and its animation started; the tint step is
        // wrapped because it can throw IllegalStateException, which is only logged.
        val menuItemLoaderIcon = menuItemLoader.icon
        if (menuItemLoaderIcon != null) {
            try {
                menuItemLoaderIcon.mutate()
                menuItemLoaderIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_ATOP)
                menuItemLoader.icon = menuItemLoaderIcon
            } catch (e: IllegalStateException) {
                Timber.w(
                    "%s - %s",
                    e.message,
                    "Therefore, override color resource (square_color_toolbar_widget) in your app to make it work on pre-L devices"
                )
            }
            (menuItemLoader.icon as Animatable).start()
        }
        // The confirm item gets the check icon tinted with the toolbar icon color.
        val menuItemCrop = menu.findItem(R.id.menu_crop)
        val menuItemCropIcon = ContextCompat.getDrawable(this, checkIconRes)
        if (menuItemCropIcon != null) {
            menuItemCropIcon.mutate()
            menuItemCropIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_ATOP)
            menuItemCrop.icon = menuItemCropIcon
        }
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        TransitionHelper.instance.fadeOut(this)
    }

    /**
     * Shows the confirm item only when not blocked and the loader only while blocked; show and
     * hide of the overlay invalidate the menu to run this again.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuItemCrop = menu.findItem(R.id.menu_crop)
        menuItemCrop.isVisible = !blocked
        val menuItemLoader = menu.findItem(R.id.menu_loader)
        menuItemLoader.isVisible = blocked
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * android.R.id.home is the toolbar's close icon, handled like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_crop) {
            submitCropResult()
        } else if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Tapping the tab that is already selected leaves panes alone but still closes the blur radius
     * panel.
     */
    private val stateClickListener = View.OnClickListener {
        if (!it.isSelected) {
            selectTabView(it.id)
        }

        // close any containers that may be open
        blurRadiusContainer.isVisible = false
    }

    /**
     * A forced ratio wins over the slider; only parameters are returned, nothing is rendered here.
     */
    private fun submitCropResult() {
        val aspectRatio = forceAspectRatio ?: progressToAspectRatio()
        val scale = scaleValue

        if (blurSelected) {
            setBlurResult(inputUri, aspectRatio, scale, blurRadius, compressFormat)
        } else {
            setCropResult(
                inputUri,
                aspectRatio,
                scale,
                selectedColor,
                compressFormat
            )
        }

        // Saved so that restoreSettingsFromPrefs can reapply them next time when its load flags
        // are on.
        SettingsStore.apply {
            stickyImageOptionsLastNoCropAspectRatio = aspectRatio.toFloat()
            stickyImageOptionsLastNoCropScale = scale.toFloat()

            if (blurSelected) {
                stickyImageOptionsLastNoCropBackgroundIsBlur = true
                // The radius is computed again from the slider with the same plus-one mapping.
                stickyImageOptionsLastNoCropBackgroundBlurRadius =
                    blurSeekBar.progress.blurRadiusFromProgressValue()
            } else {
                stickyImageOptionsLastNoCropBackgroundIsBlur = false
                stickyImageOptionsLastNoCropBackground = selectedColor
            }
        }

        finish()
        TransitionHelper.instance.fadeOut(this)
    }

    /**
     * Shows a semi-transparent blocking overlay while processing is running.
     */
    private fun showBlockingOverlay() {
        // The early return makes repeated calls harmless; the hide call mirrors it.
        if (blocked) {
            return
        }
        ensureBlockingView().run {
            isClickable = true
            animate().alpha(1f).start()
            blocked = true
        }
        invalidateOptionsMenu()
    }

    /**
     * Hides the blocking overlay and restores normal interaction.
     */
    private fun hideBlockingOverlay() {
        if (!blocked) {
            return
        }
        ensureBlockingView().run {
            isClickable = false
            animate().alpha(0f).start()
            blocked = false
        }
        invalidateOptionsMenu()
    }

    /**
     * Color result: IsBlurSelected false plus the color, read back by the companion's getters.
     */
    private fun setCropResult(
        inputUri: Uri,
        aspectRatio: Double,
        scale: Double,
        @ColorInt color: Int,
        compressFormat: Bitmap.CompressFormat
    ) {
        setResult(
            Activity.RESULT_OK, Intent()
                .putExtra("pt.muffin.instapanorama.IsBlurSelected", false)
                .putExtra("pt.muffin.instapanorama.OutputUri", inputUri)
                .putExtra("pt.muffin.instapanorama.AspectRatio", aspectRatio)
                .putExtra("pt.muffin.instapanorama.Scale", scale)
                .putExtra("pt.muffin.instapanorama.Color", color)
                .putExtra("pt.muffin.instapanorama.CompressionFormatName", compressFormat.name)
                .putExtra("pt.muffin.instapanorama.InputExtension", inputExtension)
                .putExtra("pt.muffin.instapanorama.ExifInfoToSave", exifInfo)
        )
    }

    /**
     * Blur result: IsBlurSelected true plus the radius instead of a color.
     */
    private fun setBlurResult(
        inputUri: Uri,
        aspectRatio: Double,
        scale: Double,
        blurRadius: Int,
        compressFormat: Bitmap.CompressFormat
    ) {
        setResult(
            Activity.RESULT_OK, Intent()
                .putExtra("pt.muffin.instapanorama.IsBlurSelected", true)
                .putExtra("pt.muffin.instapanorama.OutputUri", inputUri)
                .putExtra("pt.muffin.instapanorama.AspectRatio", aspectRatio)
                .putExtra("pt.muffin.instapanorama.Scale", scale)
                .putExtra("pt.muffin.instapanorama.BlurRadius", blurRadius)
                .putExtra("pt.muffin.instapanorama.CompressionFormatName", compressFormat.name)
                .putExtra("pt.muffin.instapanorama.InputExtension", inputExtension)
                .putExtra("pt.muffin.instapanorama.ExifInfoToSave", exifInfo)
        )
    }

    /**
     * Shows the blocking overlay while the upstream runs and hides it once it terminates.
     */
    private fun <U> loadingTransformer(): ObservableTransformer<U, U> {
        // Applied at the end of a chain, so doOnSubscribe runs as soon as the chain is subscribed.
        return ObservableTransformer<U, U> { obs ->
            obs
                .doOnSubscribe { showBlockingOverlay() }
                .doAfterTerminate { hideBlockingOverlay() }
        }
    }

    override fun onDestroy() {
        // Uses the same tag that initViews passed to connect.
        BillingHelper.instance.disconnect("NoCropActivity")
        super.onDestroy()
    }

    /**
     * Converts blur slider progress into a blur radius (progress + 1).
     */
    private fun Int.blurRadiusFromProgressValue(): Int {
        return plus(1)
    }

    companion object {
        /**
         * The forced ratio and exif data are only added when non-null, so getForceAspectRatio can
         * tell absence apart with hasExtra.
         */
        fun createIntent(
            context: Context,
            inputUri: Uri,
            outputUri: Uri,
            resolution: ImageSize,
            inputExtension: String,
            exifInfoToSave: ExifData?,
            compressFormat: Bitmap.CompressFormat,
            compressQuality: Int,

            forceAspectRatio: Double?
        ): Intent {
            return Intent(context, NoCropActivity::class.java).apply {
                putExtra("pt.muffin.instapanorama.InputUri", inputUri)
                putExtra("pt.muffin.instapanorama.OutputUri", outputUri)
                putExtra("pt.muffin.instapanorama.InputExtension", inputExtension)
                putExtra("pt.muffin.instapanorama.CompressionFormatName", compressFormat.name)
                putExtra("pt.muffin.instapanorama.CompressionQuality", compressQuality)
                putExtra("pt.muffin.instapanorama.Resolution", resolution)

                if (forceAspectRatio != null) {
                    putExtra("pt.muffin.instapanorama.ForceAspectRatio", forceAspectRatio)
                }

                if (exifInfoToSave != null) {
                    putExtra("pt.muffin.instapanorama.ExifInfoToSave", exifInfoToSave)
                }
            }
        }

        private fun getInputUriExtra(intent: Intent): Uri {
            return intent.getParcelableExtra("pt.muffin.instapanorama.InputUri")
        }

        fun getOutputUri(intent: Intent): Uri {
            return intent.getParcelableExtra("pt.muffin.instapanorama.OutputUri")
        }

        fun getInputExtension(intent: Intent): String {
            return intent.getStringExtra("pt.muffin.instapanorama.InputExtension")
        }

        fun getCompressFormat(intent: Intent): Bitmap.CompressFormat {
            // Reads back the enum name written by createIntent; valueOf throws on an unknown name
            // and !! on a missing one.
            return Bitmap.CompressFormat.valueOf(intent.getStringExtra("pt.muffin.instapanorama.CompressionFormatName")!!)
        }

        private fun getResolutionExtra(intent: Intent): ImageSize {
            return intent.getParcelableExtra("pt.muffin.instapanorama.Resolution")
        }

        fun getForceAspectRatio(intent: Intent): Double? {
            return if (intent.hasExtra("pt.muffin.instapanorama.ForceAspectRatio")) {
                // The 1.0 default is never returned, since the extra's presence was just checked.
                intent.getDoubleExtra("pt.muffin.instapanorama.ForceAspectRatio", 1.0)
            } else null
        }

        fun getExifInfoExtra(intent: Intent): ExifData? {
            return intent.getParcelableExtra("pt.muffin.instapanorama.ExifInfoToSave")
        }

        /**
         * This and the getters below read the result intent and fall back to defaults when an
         * extra is missing: false, ratio 1.0, scale 1.0, white, radius 30.
         */
        fun isBlurSelected(intent: Intent): Boolean {
            return intent.getBooleanExtra("pt.muffin.instapanorama.IsBlurSelected", false)
        }

        fun getAspectRatio(intent: Intent): Double {
            return intent.getDoubleExtra("pt.muffin.instapanorama.AspectRatio", 1.0)
        }

        fun getScale(intent: Intent): Double {
            return intent.getDoubleExtra("pt.muffin.instapanorama.Scale", 1.0)
        }

        fun getColor(intent: Intent): Int {
            return intent.getIntExtra("pt.muffin.instapanorama.Color", Color.WHITE)
        }

        fun getBlurRadius(intent: Intent): Int {
            return intent.getIntExtra("pt.muffin.instapanorama.BlurRadius", 30)
        }

        /**
         * Reads the same key as getOutputUri.
         */
        fun getOutputUriExtra(intent: Intent): Uri {
            return intent.getParcelableExtra("pt.muffin.instapanorama.OutputUri")
        }
    }
}
