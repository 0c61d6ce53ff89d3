/*
 * Hosts a uCrop GestureCropImageView and OverlayView so an image can be cut into a grid, where the
 * crop target's aspect ratio is the column count divided by the row count. initViews connects
 * billing, prepares rewarded ads, reads styling and options from the launching intent, and then
 * loads the image. When the bitmap arrives, its size sets a starting grid and its palette
 * recolours the toolbar and widgets. Cropping is free only within fixed column and row limits;
 * beyond them a purchase or a watched rewarded video (userHasReward) unlocks it. A successful crop
 * opens PreviewGridActivity, and an OK result from that preview finishes this activity with
 * RESULT_OK.
 */
package com.yalantis.ucrop.ui.activities

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Animatable
import android.net.Uri
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette
import com.evernote.android.state.State
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.jakewharton.rxrelay2.BehaviorRelay
import com.alrefen.shared.image.AdRequestHelper
import com.alrefen.shared.image.AnalyticsTracker
import com.alrefen.shared.image.BillingHelper
import com.alrefen.shared.image.ColorScaler
import com.alrefen.shared.image.SettingsStore
import com.alrefen.shared.image.TransitionHelper
import com.alrefen.shared.image.ActivityTransitionsKt.fadeIn
import com.alrefen.shared.image.ActivityTransitionsKt.fadeOut
import com.alrefen.shared.image.AdLoadersKt
import com.alrefen.shared.image.ImageViewKt.setDrawableResource
import com.alrefen.shared.toolbar.WindowKt.applyStatusBarColor
import com.alrefen.shared.toolbar.PaletteKt.generatePalette
import com.alrefen.shared.model.ExifData
import com.alrefen.shared.model.ImageSize
import com.alrefen.shared.model.fromBitmap
import com.alrefen.shared.activity.BaseActivity
import com.alrefen.shared.views.ToolbarPlus
import com.shawnlin.numberpicker.NumberPicker
import com.yalantis.ucrop.R
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.callback.BitmapLoadCallback
import com.yalantis.ucrop.model.ExifInfo
import com.yalantis.ucrop.view.GestureCropImageView
import com.yalantis.ucrop.view.OverlayView
import com.yalantis.ucrop.view.TransformImageView
import com.yalantis.ucrop.view.UCropView
import com.yalantis.ucrop.view.widget.HorizontalProgressWheelView
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import timber.log.Timber

/**
 * The activity is driven by BaseActivity through layoutId and initViews. The showLoader flag, the
 * blocking view and the three option menu items are kept in step by showLoader and hideLoader.
 */
class GridCropActivity : BaseActivity() {

    /**
     * Gesture codes, compression defaults, free-tier grid limits and wheel sensitivities shared by
     * the methods below.
     */
    companion object {
        /**
         * Passed to both BillingHelper.connect and BillingHelper.disconnect, so the two calls
         * refer to the same registration.
         */
        private const val BILLING_TAG = "GridCropActivity"

        /**
         * Gesture codes stored in allowedGestures; setAllowedGestures turns SCALE into scale only,
         * ROTATE into rotate only and ALL into both, while NONE enables neither.
         */
        const val NONE = 0
        const val SCALE = 1
        const val ROTATE = 2
        const val ALL = 3

        @Retention(AnnotationRetention.SOURCE)
        annotation class GestureTypes

        /**
         * Used when the intent gives no CompressionQuality or no CompressionFormatName.
         */
        private const val DEFAULT_COMPRESS_QUALITY = 90
        private val DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG

        /**
         * Identifies the PreviewGridActivity result in onActivityResult.
         */
        private const val PREVIEW_REQUEST_CODE = 125

        /**
         * Free-tier limits: at most 6 rows and at least 2 columns. For example, 3×6 is free, while
         * 3×7 and 1×4 are locked.
         */
        private const val FREE_MAX_ALLOWED_ROWS = 6
        private const val FREE_MIN_ALLOWED_COLUMNS = 2

        /**
         * Divisors for wheel scroll deltas. A rotate delta of 84 turns the image 84 / 42 = 2
         * degrees; scale sensitivity is worked through in setupScaleWidget.
         */
        private const val SCALE_WIDGET_SENSITIVITY_COEFFICIENT = 15000
        private const val ROTATE_WIDGET_SENSITIVITY_COEFFICIENT = 42

        /**
         * Expected length of an allowedGestures array from the intent; arrays of any other length
         * are ignored.
         */
        private const val TABS_COUNT = 3
    }

    /**
     * Layout that BaseActivity inflates; it must contain every view id looked up below.
     */
    override val layoutId = R.layout.ucrop_activity_grid

    /**
     * Styling values read from the intent in setupViews. toolbarColor and statusBarColor may later
     * be replaced by palette colours.
     */
    private var toolbarColor: Int = 0
    private var statusBarColor: Int = 0
    private var rootViewBackgroundColor: Int = 0
    private var logoColor: Int = 0

    /**
     * Drawable resource ids for the toolbar navigation icon and the crop and lock menu items.
     */
    private var toolbarCancelDrawable: Int = 0
    private var toolbarCropDrawable: Int = 0
    private var toolbarNoCropDrawable: Int = 0
    private var toolbarCropLockDrawable: Int = 0

    private var toolbarTitle: String = ""

    /**
     * Stays null when setupAds returns early for premium users, and is set back to null once the
     * premium state turns true.
     */
    private var rewardedVideoAd: RewardedVideoAd? = null

    /**
     * Starts true, so only the loader menu item shows until the image finishes loading or
     * hideLoader runs.
     */
    private var showLoader = true

    // Enables dynamic coloring
    private var toolbarWidgetColor: Int = 0
    /**
     * Colour of the wheels, number pickers and tab icons; setupViewsWithPalette can replace it
     * with the image's dark vibrant colour.
     */
    private var activeWidgetColor: Int = 0
    private val activeWidgetErrorColor: Int by lazy { ContextCompat.getColor(this@GridCropActivity, R.color.maroon) }

    // Init variables
    private var compressFormat = DEFAULT_COMPRESS_FORMAT
    /**
     * Both values are passed to cropAndSaveImage, and the format is also passed on to the preview
     * screen.
     */
    private var compressQuality = DEFAULT_COMPRESS_QUALITY

    /**
     * Indexed by tab in setAllowedGestures: index 0 is used by the scale and grid tabs, 1 by the
     * rotate tab and 2 by any other id.
     */
    private var allowedGestures = intArrayOf(SCALE, ROTATE, ALL)

    @State
    internal var userHasReward = false

    /**
     * The grid defaults to 3 columns and 2 rows until setOptimalColumnsAndRows replaces them from
     * the loaded image.
     */
    private var currentColumnsCount = 3
    private var currentRowsCount = 2

    /**
     * Every request to re-fit the image into the crop bounds goes through this relay; the
     * subscription made in initiateRootViews performs the actual call.
     */
    private val refreshImageToWrapCropBoundsObservable = BehaviorRelay.create<Unit>()

    /**
     * Read from the intent in processOptions.
     */
    private var inputExtension: String? = null

    private lateinit var gestureCropImageView: GestureCropImageView
    private lateinit var overlayView: OverlayView
    private lateinit var wrapperStateGridSize: ViewGroup
    private lateinit var wrapperStateRotate: ViewGroup
    private lateinit var wrapperStateScale: ViewGroup
    private lateinit var layoutGridSize: ViewGroup
    private lateinit var layoutRotate: ViewGroup
    private lateinit var layoutScale: ViewGroup

    /**
     * Read from the intent in processOptions.
     */
    private var exifInfoToSave: ExifData? = null

    /**
     * Size of the loaded bitmap, stored by bitmapLoadCallback.
     */
    private var imageResolution: ImageSize? = null

    /**
     * Init the activity
     */
    override fun initViews() {
        // The order matters. setupViews assigns the lateinit views that setImageData and
        // processOptions use. setInitialState reads a wrapper view's visibility, and
        // addBlockingView makes the blocking view clickable until loading ends.
        setupInAppBilling()
        setupAds()
        setupViews(intent)
        setImageData(intent)
        setInitialState()
        addBlockingView()
    }

    /**
     * Both billing subscriptions are handed to untilStop, and new ones are made on every onStart.
     */
    override fun onStart() {
        super.onStart()

        // When premium becomes true the ad is dropped. The menu is redrawn on every emission so
        // the crop and lock items reflect the new state.
        BillingHelper.instance
                .getPremiumState()
                .subscribe {
                    if (it) {
                        rewardedVideoAd = null
                    }

                    invalidateOptionsMenu()
                }
                .untilStop()

        // Each purchase reported here gets a thank-you toast and is logged to analytics on the
        // main thread.
        BillingHelper
                .instance
                .getPurchases()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    Toast.makeText(this, R.string.thanks_for_supporting_panoramacrop, Toast.LENGTH_LONG).show()
                    AnalyticsTracker.logPurchase(it.purchase, it.skuDetails)
                }
                .untilStop()
    }

    /**
     * Each icon is mutated before tinting so that the colour filter stays on this menu's copy of
     * the drawable. If mutating or tinting the loader icon throws IllegalStateException, the icon
     * is still started as an animation.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.ucrop_grid_menu_activity, menu)

        val menuItemLoading = menu.findItem(R.id.menu_loader)
        val itemLoading = menuItemLoading.icon

        if (itemLoading != null) {
            try {
                itemLoading.mutate()
                itemLoading.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP)
                menuItemLoading.icon = itemLoading
            } catch (e: IllegalStateException) {
                Timber.e(e, getString(R.string.ucrop_mutate_exception_hint))
            }

            (menuItemLoading.icon as Animatable).start()
        }

        // Both the crop and the lock items are tinted here; onPrepareOptionsMenu decides which of
        // them is visible.
        val menuItemCrop = menu.findItem(R.id.menu_crop)
        val itemCrop = ContextCompat.getDrawable(this, toolbarCropDrawable)!!
        itemCrop.mutate()
        itemCrop.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP)
        menuItemCrop.icon = itemCrop

        val menuItemCropLock = menu.findItem(R.id.menu_crop_lock)
        val itemCropLock = ContextCompat.getDrawable(this, toolbarCropLockDrawable)!!
        itemCropLock.mutate()
        itemCropLock.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP)
        menuItemCropLock.icon = itemCropLock

        return true
    }

    /**
     * The fade transition runs after the default back handling, which also covers the toolbar's
     * home button.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        fadeOut(this, false)
    }

    /**
     * At most one of the three items is visible. The loader shows while loading. Otherwise the
     * lock shows if isLocked is true and the crop item shows if it is false; for example, a free
     * user with 3×7 sees the lock.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuItemLoading = menu.findItem(R.id.menu_loader)
        menuItemLoading.isVisible = showLoader
        val menuItemCrop = menu.findItem(R.id.menu_crop)
        menuItemCrop.isVisible = !showLoader && !isLocked()
        val menuItemCropLock = menu.findItem(R.id.menu_crop_lock)
        menuItemCropLock.isVisible = !showLoader && isLocked()
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Selecting the lock does not always show the dialog: showPremiumFeatureToCropDialog crops
     * directly if the grid has become allowed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_crop -> cropAndSaveImage()
            R.id.menu_crop_lock -> showPremiumFeatureToCropDialog()
            android.R.id.home -> onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Only the preview request is handled. OK passes RESULT_OK back to the caller and closes this
     * screen; cancelled keeps the user here and re-enables the controls.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == PREVIEW_REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    setResultOk()
                    finish()
                    TransitionHelper.instance.fadeOut(this)
                }
                Activity.RESULT_CANCELED -> hideLoader()
            }
        }
    }

    /**
     * The isInitialized check prevents an UninitializedPropertyAccessException if onStop runs
     * before initViews has assigned the view.
     */
    override fun onStop() {
        super.onStop()

        if (this::gestureCropImageView.isInitialized) {
            gestureCropImageView.cancelAllAnimations()
        }
    }

    /**
     * Disconnects before the base class is torn down, using the same tag as setupInAppBilling.
     */
    override fun onDestroy() {
        BillingHelper.instance.disconnect(BILLING_TAG)

        super.onDestroy()
    }

    /**
     * Set image data
     */
    private fun setImageData(intent: Intent) {
        // Both URIs are required. If either is missing, or setImageUri throws, the activity
        // finishes at once with UCrop.RESULT_ERROR.
        val inputUri = intent.getParcelableExtra<Uri>("com.yalantis.ucrop.InputUri")
        val outputUri = intent.getParcelableExtra<Uri>("com.yalantis.ucrop.OutputUri")

        // Runs before setImageUri so that limits such as the max bitmap size are already set when
        // loading starts.
        processOptions(intent)

        if (inputUri != null && outputUri != null) {
            try {
                gestureCropImageView.setImageUri(inputUri, outputUri)
            } catch (e: Exception) {
                setResultError(e)
                finish()
                TransitionHelper.instance.fadeOut(this)
            }

        } else {
            setResultError(NullPointerException(getString(R.string.ucrop_error_input_data_is_absent)))
            finish()
            TransitionHelper.instance.fadeOut(this)
        }
    }

    /**
     * Initialization options from intent
     */
    private fun processOptions(intent: Intent) {
        // A non-empty format name must match a Bitmap.CompressFormat constant name, because
        // valueOf is used. An empty or absent name gives JPEG.
        val compressionFormatName = intent.getStringExtra("com.yalantis.ucrop.CompressionFormatName")
        compressFormat = if (!TextUtils.isEmpty(compressionFormatName)) {
            Bitmap.CompressFormat.valueOf(compressionFormatName!!)
        } else {
            DEFAULT_COMPRESS_FORMAT
        }
        compressQuality = intent.getIntExtra("com.yalantis.ucrop.CompressionQuality", DEFAULT_COMPRESS_QUALITY)

        inputExtension = intent.getStringExtra("com.yalantis.ucrop.InputExtension")
        exifInfoToSave = intent.getParcelableExtra("com.yalantis.ucrop.ExifInfoToSave")

        // Only an array of exactly TABS_COUNT entries replaces the default, so indices 0 to 2 stay
        // valid in setAllowedGestures.
        val allowedGestures = intent.getIntArrayExtra("com.yalantis.ucrop.AllowedGestures")
        if (allowedGestures != null && allowedGestures.size == TABS_COUNT) {
            this.allowedGestures = allowedGestures
        }

        // Image view limits, with defaults of 0 for the max bitmap size, 10 for the scale
        // multiplier and 500 ms for the wrap animation.
        gestureCropImageView.setMaxBitmapSize(intent.getIntExtra("com.yalantis.ucrop.MaxBitmapSize", 0))
        gestureCropImageView.setMaxScaleMultiplier(intent.getFloatExtra("com.yalantis.ucrop.MaxScaleMultiplier", 10.0f))
        gestureCropImageView.setImageToWrapCropBoundsAnimDuration(intent.getIntExtra("com.yalantis.ucrop.ImageToCropBoundsAnimDuration", 500).toLong())

        // Overlay view options
        overlayView.setFreestyleCropEnabled(intent.getBooleanExtra("com.yalantis.ucrop.FreeStyleCrop", false))

        // Overlay appearance falls back to uCrop's default colours and stroke widths when the
        // intent omits a value.
        overlayView.setDimmedColor(intent.getIntExtra("com.yalantis.ucrop.DimmedLayerColor", resources.getColor(R.color.ucrop_color_default_dimmed)))
        overlayView.setCircleDimmedLayer(intent.getBooleanExtra("com.yalantis.ucrop.CircleDimmedLayer", false))
        overlayView.setShowCropFrame(intent.getBooleanExtra("com.yalantis.ucrop.ShowCropFrame", true))
        overlayView.setCropFrameColor(intent.getIntExtra("com.yalantis.ucrop.CropFrameColor", resources.getColor(R.color.ucrop_color_default_crop_frame)))
        overlayView.setCropFrameStrokeWidth(intent.getIntExtra("com.yalantis.ucrop.CropFrameStrokeWidth", resources.getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width)))
        overlayView.setShowCropGrid(intent.getBooleanExtra("com.yalantis.ucrop.ShowCropGrid", true))
        // These grid counts are replaced immediately by refreshAspectRatio, which derives them
        // from the current columns and rows.
        overlayView.setCropGridRowCount(intent.getIntExtra("com.yalantis.ucrop.CropGridRowCount", 2))
        overlayView.setCropGridColumnCount(intent.getIntExtra("com.yalantis.ucrop.CropGridColumnCount", 2))
        overlayView.setCropGridColor(intent.getIntExtra("com.yalantis.ucrop.CropGridColor", resources.getColor(R.color.ucrop_color_default_crop_grid)))
        overlayView.setCropGridStrokeWidth(intent.getIntExtra("com.yalantis.ucrop.CropGridStrokeWidth", resources.getDimensionPixelSize(R.dimen.ucrop_default_crop_grid_stoke_width)))

        // Applies the default 3×2 grid: aspect ratio 1.5, with 2 column lines and 1 row line on
        // the overlay.
        refreshAspectRatio()

        val maxSizeX = intent.getIntExtra("com.yalantis.ucrop.MaxSizeX", 0)
        val maxSizeY = intent.getIntExtra("com.yalantis.ucrop.MaxSizeY", 0)

        // The result size cap is applied only if both dimensions are positive; a single positive
        // value is ignored.
        if (maxSizeX > 0 && maxSizeY > 0) {
            gestureCropImageView.setMaxResultImageSizeX(maxSizeX)
            gestureCropImageView.setMaxResultImageSizeY(maxSizeY)
        }
    }

    /**
     * Hides view and runs andThen. If the parent is a ViewGroup with a LayoutTransition, the
     * callback runs only after that transition ends; otherwise it runs immediately.
     */
    private fun hideAndThen(view: View, andThen: () -> Unit) {
        val parent = view.parent

        if (parent != null && parent is ViewGroup) {
            val layoutTransition = parent.layoutTransition

            // With no transition, no end event will arrive, so the callback runs synchronously.
            if (layoutTransition == null) {
                view.visibility = View.GONE
                andThen()
                return
            }

            // The listener is added before the visibility change so that the transition started by
            // that change is observed.
            layoutTransition.addTransitionListener(object : LayoutTransition.TransitionListener {
                override fun startTransition(transition: LayoutTransition,
                        container: ViewGroup,
                        view: View, transitionType: Int) {
                }

                override fun endTransition(transition: LayoutTransition,
                        container: ViewGroup,
                        child: View, transitionType: Int) {
                    // Posted to the view's queue rather than run inside the transition callback.
                    // The listener removes itself so it fires only once per call.
                    view.post {
                        andThen()
                    }
                    layoutTransition.removeTransitionListener(this)
                }
            })

            // Setting GONE starts the layout transition whose end triggers andThen.
            view.visibility = View.GONE

        } else {
            view.visibility = View.GONE
            andThen()
        }
    }

    /**
     * Setup in app billing
     */
    private fun setupInAppBilling() {
        // Registers this activity with the shared billing helper under BILLING_TAG.
        BillingHelper
                .instance
                .connect(this, BILLING_TAG)
    }

    /**
     * Setup ads
     */
    private fun setupAds() {
        // Premium users get no ad instance at all, so rewardedVideoAd stays null.
        if (isPremium()) {
            return
        }

        // The listener drives the reward flow: it shows the video as soon as it loads, marks the
        // reward when earned and refreshes the grid when the video closes.
        val rewardedVideoAdInstance = MobileAds.getRewardedVideoAdInstance(this)

        rewardedVideoAdInstance.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoAdLoaded() {
                Timber.d("Ad loaded")
                dismissProgressDialog()

                // Premium is checked again because it may have changed while the ad was loading.
                if (!isPremium()) {
                    rewardedVideoAdInstance.show()
                }
            }

            override fun onRewardedVideoAdFailedToLoad(error: Int) {
                AdRequestHelper
                        .instance
                        .logAdLoadFailure(error, "Grid Reward")

                hideLoader()
                dismissProgressDialog()

                Toast.makeText(this@GridCropActivity, R.string.toast_ad_failed_to_load, Toast.LENGTH_SHORT).show()
            }

            override fun onRewardedVideoAdOpened() {
                Timber.d("Ad opened")
            }

            override fun onRewardedVideoStarted() {
                Timber.d("Video started")
            }

            override fun onRewardedVideoCompleted() {
                Timber.d("Video completed")
            }

            // The reward unlocks any grid size for this activity. The menu is redrawn so the lock
            // item becomes the crop item.
            override fun onRewarded(item: RewardItem?) {
                Timber.d("onRewarded ${item?.type} ${item?.amount}")
                userHasReward = true

                invalidateOptionsMenu()
            }

            // After a 200 ms delay, refreshAspectRatio runs on the main thread so the image is
            // re-fitted once the ad has closed.
            override fun onRewardedVideoAdClosed() {
                Timber.d("Ad Closed")

                if (userHasReward) {
                    Toast.makeText(this@GridCropActivity, R.string.toast_premium_unlocked_for_this_photo, Toast.LENGTH_SHORT).show()
                }

                Completable
                        .complete()
                        .delay(200, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            this@GridCropActivity.refreshAspectRatio()
                        }
                        .untilDestroy()
            }

            override fun onRewardedVideoAdLeftApplication() {
                Timber.d("Left app")
                hideLoader()
            }
        }

        // Kept for loadRewardedVideoAd, which is reached from the premium dialog.
        this.rewardedVideoAd = rewardedVideoAdInstance
    }

    /**
     * This method extracts all data from the incoming intent and setups views properly.
     */
    private fun setupViews(intent: Intent) {
        // Each colour and drawable falls back to a uCrop resource when the intent lacks it. These
        // values must be set before setupAppBar and the widget colour setters read them.
        statusBarColor = intent.getIntExtra("com.yalantis.ucrop.StatusBarColor", ContextCompat.getColor(this@GridCropActivity, R.color.ucrop_color_statusbar))
        toolbarColor = intent.getIntExtra("com.yalantis.ucrop.ToolbarColor", ContextCompat.getColor(this@GridCropActivity, R.color.ucrop_color_toolbar))
        activeWidgetColor = intent.getIntExtra("com.yalantis.ucrop.UcropColorWidgetActive", ContextCompat.getColor(this@GridCropActivity, R.color.ucrop_color_widget_active))
        toolbarWidgetColor = intent.getIntExtra("com.yalantis.ucrop.UcropToolbarWidgetColor", ContextCompat.getColor(this@GridCropActivity, R.color.ucrop_color_toolbar_widget))
        toolbarCancelDrawable = intent.getIntExtra("com.yalantis.ucrop.UcropToolbarCancelDrawable", R.drawable.ucrop_ic_cross)
        toolbarCropDrawable = intent.getIntExtra("com.yalantis.ucrop.UcropToolbarCropDrawable", R.drawable.ucrop_ic_done)
        toolbarCropLockDrawable = intent.getIntExtra("com.yalantis.ucrop.UcropToolbarCropLockDrawable", R.drawable.ic_lock_gold_24dp)
        // Always this drawable, whatever the intent contains.
        toolbarNoCropDrawable = R.drawable.ucrop_vector_ic_nocrop_black_24dp

        toolbarTitle = intent.getStringExtra("com.yalantis.ucrop.UcropToolbarTitleText")
                ?: resources.getString(R.string.ucrop_label_edit_photo)

        logoColor = intent.getIntExtra("com.yalantis.ucrop.UcropLogoColor", ContextCompat.getColor(this@GridCropActivity, R.color.ucrop_color_default_logo))
        rootViewBackgroundColor = intent.getIntExtra("com.yalantis.ucrop.UcropRootViewBackgroundColor", ContextCompat.getColor(this@GridCropActivity, R.color.ucrop_color_crop_background))

        // initiateRootViews assigns gestureCropImageView and overlayView, which the rotate and
        // scale listeners and processOptions use later.
        setupAppBar()
        initiateRootViews()

        // All three tab wrappers share stateClickListener, which switches panels using the clicked
        // view's id.
        wrapperStateGridSize = findViewById<ViewGroup>(R.id.gridSizeState).apply {
            setOnClickListener(stateClickListener)
        }

        wrapperStateRotate = findViewById<ViewGroup>(R.id.rotateState).apply {
            setOnClickListener(stateClickListener)
        }

        wrapperStateScale = findViewById<ViewGroup>(R.id.scaleState).apply {
            setOnClickListener(stateClickListener)
        }

        layoutGridSize = findViewById(R.id.layout_grid_size)
        layoutRotate = findViewById(R.id.layout_rotate_wheel)
        layoutScale = findViewById(R.id.layout_scale_wheel)

        setupGridSizeWidget()
        setupRotateWidget()
        setupScaleWidget()

        // Tints the tab icons with activeWidgetColor.
        setupStatesWrapper()
    }

    /**
     * Configures and styles both status bar and toolbar.
     */
    private fun setupAppBar() {
        // Called again from setupViewsWithPalette, so it re-reads the current colour fields and
        // reinstalls the toolbar as the support action bar each time.
        applyStatusBarColor(this, statusBarColor)

        findViewById<ToolbarPlus>(R.id.toolbar).apply {
            setBackgroundColor(this@GridCropActivity.toolbarColor)
            setTitleTextColor(toolbarWidgetColor)
            title = toolbarTitle

            // Cancel button
            val cancelDrawable = ContextCompat.getDrawable(this@GridCropActivity, toolbarCancelDrawable)!!
            // The cancel icon is mutated before tinting so the tint applies only to this copy.
            val closeUpDrawable = cancelDrawable.mutate()
            closeUpDrawable.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP)
            navigationIcon = closeUpDrawable

            setSupportActionBar(this)
        }
    }

    /**
     * Configures and styles root view - image preview and overlay.
     */
    private fun initiateRootViews() {

        // Both views come from the same UCropView; the listeners attached here report angle,
        // scale, load results and bitmap data back to this activity.
        gestureCropImageView = findViewById<UCropView>(R.id.uCropView).cropImageView
        overlayView = findViewById<UCropView>(R.id.uCropView).overlayView

        gestureCropImageView.setTransformImageListener(imageListener)
        gestureCropImageView.setBitmapLoadCallback(bitmapLoadCallback)

        // Each value accepted by the relay leads, 50 ms later, to one setImageToWrapCropBounds
        // call on the main thread. Errors are only logged.
        refreshImageToWrapCropBoundsObservable
                .subscribeOn(Schedulers.io())
                .delay(50, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    gestureCropImageView.setImageToWrapCropBounds()
                }, {
                    Timber.e(it)
                })
                .untilDestroy()

        // Background behind the crop view, taken from the intent or the uCrop default.
        findViewById<FrameLayout>(R.id.ucrop_frame).setBackgroundColor(rootViewBackgroundColor)
    }

    /**
     * Recolours the screen from the loaded image. If neither vibrant swatch exists, both fall back
     * to the muted pair. The toolbar uses the light swatch with a status bar scaled by 0.8, and
     * the widgets use the dark swatch; a missing swatch leaves its colours unchanged.
     */
    internal fun setupViewsWithPalette(palette: Palette) {
        //
        // Toolbar colors
        //
        var vibrantSwatch = palette.vibrantSwatch
        var darkVibrantSwatch = palette.darkVibrantSwatch

        if (vibrantSwatch == null && darkVibrantSwatch == null) {
            vibrantSwatch = palette.mutedSwatch
            darkVibrantSwatch = palette.darkMutedSwatch
        }

        vibrantSwatch?.rgb?.let {
            toolbarColor = it
            statusBarColor = ColorScaler.scaleColor(it, 0.8f)

            setupAppBar()
        }

        darkVibrantSwatch?.rgb?.let {
            activeWidgetColor = it
            setupGridSizeWidgetColor()
            setupRotateWidgetColor()
            setupScaleWidgetColor()
            setupStatesWrapper()
        }
    }

    /**
     * Reads the premium state from the shared BillingHelper; every premium check in this class
     * goes through it.
     */
    internal fun isPremium(): Boolean {
        return BillingHelper.instance.isPremium2()
    }

    /**
     * Configures columns & rows picking wheel
     */
    private fun setupGridSizeWidget() {
        // Picker changes go through setColumns and setRows, which refresh the aspect ratio and the
        // menu's crop or lock item.
        findViewById<NumberPicker>(R.id.columnsNumberPicker).setOnValueChangedListener { picker, oldVal, newVal ->
            setColumns(newVal)
        }
        findViewById<NumberPicker>(R.id.rowsNumberPicker).setOnValueChangedListener { picker, oldVal, newVal ->
            setRows(newVal)
        }

        setupGridSizeWidgetColor()
    }

    /**
     * Configures and styles rotate wheel
     */
    private fun setupRotateWidget() {
        // A scroll rotates by delta / 42 degrees, starting a scroll cancels running animations,
        // and ending it re-fits the image to the crop bounds.
        findViewById<HorizontalProgressWheelView>(R.id.rotateScrollWheel).setScrollingListener(object : HorizontalProgressWheelView.ScrollingListener {
            override fun onScroll(delta: Float, totalDistance: Float) {
                gestureCropImageView.postRotate(delta / ROTATE_WIDGET_SENSITIVITY_COEFFICIENT)
            }

            override fun onScrollEnd() {
                refreshImageToWrapCropBounds()
            }

            override fun onScrollStart() {
                gestureCropImageView.cancelAllAnimations()
            }
        })

        setupRotateWidgetColor()

        // Reset undoes the current angle; the other button adds 90 degrees.
        findViewById<FrameLayout>(R.id.wrapperResetRotate).setOnClickListener { resetRotation() }
        findViewById<FrameLayout>(R.id.wrapperRotateByAngle).setOnClickListener { rotateByAngle(90) }
    }

    private fun setupRotateWidgetColor() {
        findViewById<HorizontalProgressWheelView>(R.id.rotateScrollWheel).setMiddleLineColor(activeWidgetColor)
    }

    /**
     * Configure scale widget and styles it's components
     */
    private fun setupScaleWidget() {
        // Each scroll step adds delta × (maxScale − minScale) / 15000 to the current scale,
        // zooming in for positive deltas and out otherwise. For example, with max 10, min 1 and
        // delta 100, the scale grows by 100 × 9 / 15000 = 0.06.
        findViewById<HorizontalProgressWheelView>(R.id.scaleScrollWheel).setScrollingListener(object : HorizontalProgressWheelView.ScrollingListener {
            override fun onScroll(delta: Float, totalDistance: Float) {
                val currentScale = gestureCropImageView.currentScale
                if (delta > 0) {
                    gestureCropImageView.zoomInImage(
                            currentScale + delta * ((gestureCropImageView.maxScale - gestureCropImageView.minScale) / SCALE_WIDGET_SENSITIVITY_COEFFICIENT))
                } else {
                    gestureCropImageView.zoomOutImage(
                            currentScale + delta * ((gestureCropImageView.maxScale - gestureCropImageView.minScale) / SCALE_WIDGET_SENSITIVITY_COEFFICIENT))
                }
            }

            override fun onScrollEnd() {
                refreshImageToWrapCropBounds()
            }

            override fun onScrollStart() {
                gestureCropImageView.cancelAllAnimations()
            }
        })

        setupScaleWidgetColor()
    }

    /**
     * Sets columns count & updates grid state
     */
    private fun setColumns(columnsCount: Int) {
        // Redrawing the menu lets the crop or lock item follow the new count, since 1 column is
        // locked for free users.
        currentColumnsCount = columnsCount

        invalidateOptionsMenu()

        refreshAspectRatio()
    }

    /**
     * Sets rows count & updates grid state
     */
    private fun setRows(rowsCount: Int) {
        currentRowsCount = rowsCount

        invalidateOptionsMenu()

        refreshAspectRatio()
    }

    /**
     * The aspect ratio is columns / rows; for example, 3×2 gives 1.5. The overlay draws count − 1
     * inner lines, so 3×2 shows 2 vertical lines and 1 horizontal line.
     */
    internal fun refreshAspectRatio() {
        gestureCropImageView.targetAspectRatio = currentColumnsCount.toFloat() / currentRowsCount
        refreshImageToWrapCropBounds()

        overlayView.setCropGridColumnCount(currentColumnsCount - 1)
        overlayView.setCropGridRowCount(currentRowsCount - 1)
    }

    /**
     * With no delay, the request goes straight to the relay, which adds its own 50 ms wait. A
     * positive delay first waits that many milliseconds on a separate Completable.
     */
    private fun refreshImageToWrapCropBounds(delay: Long = 0) {
        if (delay == 0L) {
            refreshImageToWrapCropBoundsObservable.accept(Unit)
        } else {
            Completable
                    .complete()
                    .delay(delay, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        refreshImageToWrapCropBoundsObservable.accept(Unit)
                    }
                    .untilDestroy()
        }
    }

    private fun setupScaleWidgetColor() {
        findViewById<HorizontalProgressWheelView>(R.id.scaleScrollWheel).setMiddleLineColor(activeWidgetColor)
    }

    /**
     * Shows the angle with one decimal place in the default locale, for example 12.5°.
     */
    private fun setAngleText(angle: Float) {
        val angleText = findViewById<TextView>(R.id.rotateAngleTextView)
        angleText.text = String.format(Locale.getDefault(), "%.1f°", angle)
    }

    /**
     * Converts a scale factor to a whole percentage, truncating; for example, 1.257 shows as 125%.
     */
    private fun setScaleText(scale: Float) {
        val scaleText = findViewById<TextView>(R.id.scalePercentTextView)
        scaleText.text = String.format(Locale.getDefault(), "%d%%", (scale * 100).toInt())
    }

    /**
     * Selected text and dividers use the active colour, while unselected numbers use ColorScaler's
     * 0.4 scaling of it. Both pickers are invalidated so they redraw.
     */
    private fun setupGridSizeWidgetColor() {
        val dividerColor = activeWidgetColor
        val textColor = ColorScaler.scaleColor(activeWidgetColor, 0.4f)

        findViewById<NumberPicker>(R.id.rowsNumberPicker).apply {
            setDividerColor(dividerColor)
            setSelectedTextColor(dividerColor)
            setTextColor(textColor)
            invalidate()
        }
        findViewById<NumberPicker>(R.id.columnsNumberPicker).apply {
            setDividerColor(dividerColor)
            setSelectedTextColor(dividerColor)
            setTextColor(textColor)
            invalidate()
        }
    }

    /**
     * Re-tints the three tab icons; it runs at setup and again after a palette is applied.
     */
    private fun setupStatesWrapper() {
        setDrawableResource(findViewById<ImageView>(R.id.stateScaleImageView), R.drawable.ucrop_ic_scale, activeWidgetColor)
        setDrawableResource(findViewById<ImageView>(R.id.stateRotateImageView), R.drawable.ucrop_ic_rotate, activeWidgetColor)
        setDrawableResource(findViewById<ImageView>(R.id.stateGridSizeImageView), R.drawable.ucrop_ic_crop, activeWidgetColor)
    }

    /* Layout methods */

    private fun resetRotation() {
        // Rotating by the negative of the current angle brings the image back to 0 degrees.
        gestureCropImageView.postRotate(-gestureCropImageView.currentAngle)
        refreshImageToWrapCropBounds()
    }

    /**
     * Adds the angle to the current rotation, then re-fits the image to the crop bounds.
     */
    private fun rotateByAngle(angle: Int) {
        gestureCropImageView.postRotate(angle.toFloat())
        refreshImageToWrapCropBounds()
    }


    /**
     * Opens on the grid tab when its wrapper is visible and falls back to the scale tab otherwise.
     */
    private fun setInitialState() {
        if (wrapperStateGridSize.visibility == View.VISIBLE) {
            setWidgetState(R.id.gridSizeState)
        } else {
            setWidgetState(R.id.scaleState)
        }
    }

    /**
     * Exactly one wrapper is selected and exactly one panel is visible for a known tab id.
     */
    private fun setWidgetState(@IdRes stateViewId: Int) {
        wrapperStateGridSize.isSelected = stateViewId == R.id.gridSizeState
        wrapperStateRotate.isSelected = stateViewId == R.id.rotateState
        wrapperStateScale.isSelected = stateViewId == R.id.scaleState

        layoutGridSize.visibility = if (stateViewId == R.id.gridSizeState) View.VISIBLE else View.GONE
        layoutRotate.visibility = if (stateViewId == R.id.rotateState) View.VISIBLE else View.GONE
        layoutScale.visibility = if (stateViewId == R.id.scaleState) View.VISIBLE else View.GONE

        // Tab ids map to gesture indices: the scale and grid tabs use 0, the rotate tab uses 1 and
        // any other id uses 2. With the defaults, the grid tab allows scaling only and the rotate
        // tab allows rotation only.
        if (stateViewId == R.id.scaleState) {
            setAllowedGestures(0)
        } else if (stateViewId == R.id.rotateState) {
            setAllowedGestures(1)
        } else if (stateViewId == R.id.gridSizeState) {
            setAllowedGestures(0)
        } else {
            setAllowedGestures(2)
        }
    }

    /**
     * tab indexes allowedGestures, so it must be 0 to 2. A NONE entry disables both gestures.
     */
    private fun setAllowedGestures(tab: Int) {
        val gesture = allowedGestures[tab]

        gestureCropImageView.isScaleEnabled = gesture == ALL || gesture == SCALE
        gestureCropImageView.isRotateEnabled = gesture == ALL || gesture == ROTATE
    }

    /* Other methods */

    private val stateClickListener = View.OnClickListener { v ->
        if (v != null && !v.isSelected) {
            setWidgetState(v.id)
        }
    }

    /**
     * Forwards live angle and scale values to the labels and ends the loading phase on success. On
     * failure it returns an error result and finishes.
     */
    private val imageListener = object : TransformImageView.TransformImageListener {
        override fun onRotate(currentAngle: Float) {
            setAngleText(currentAngle)
        }

        override fun onScale(currentScale: Float) {
            setScaleText(currentScale)
        }

        // Animates the crop view to full opacity over 300 ms, then hideLoader makes the blocking
        // view non-clickable and reveals the crop or lock item.
        override fun onLoadComplete() {
            findViewById<UCropView>(R.id.uCropView).animate()
                    .alpha(1f)
                    .setDuration(300)
                    .interpolator = AccelerateInterpolator()

            hideLoader()
        }

        override fun onLoadFailure(e: Throwable) {
            setResultError(e)
            finish()
            TransitionHelper.instance.fadeOut(this@GridCropActivity)
        }
    }

    /**
     * Marks the blocking view clickable during the initial load; it is cleared only by hideLoader.
     */
    private fun addBlockingView() {
        findViewById<View>(R.id.blockingView).isClickable = true
    }

    /**
     * Called with the decoded bitmap; a failed load is reported through
     * imageListener.onLoadFailure instead.
     */
    private val bitmapLoadCallback = object : BitmapLoadCallback {

        override fun onBitmapLoaded(bitmap: Bitmap, exifInfo: ExifInfo, imageInputPath: String, imageOutputPath: String?) {
            // A recycled bitmap is skipped entirely, so no grid or palette is derived from it.
            if (!bitmap.isRecycled) {
                // The grid values change before imageResolution is stored. The palette is then
                // computed on the io scheduler and applied on the main thread.
                val imageSize = fromBitmap(bitmap)

                // Setup optimal columns & rows values
                setOptimalColumnsAndRows(imageSize)
                // keep image resolution
                imageResolution = imageSize

                // try generate palette
                generatePalette(bitmap)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            setupViewsWithPalette(it)
                        }, {
                            Timber.e(it)
                        })
                        .untilDestroy()
            }
        }

        override fun onFailure(bitmapWorkerException: Throwable) {
            // no-op
        }
    }

    /**
     * True if premium, rewarded or the given count is at least 2; the default argument checks the
     * current column count.
     */
    private fun isPremiumOrIsAbleToUseColumnsCount(columnsCount: Int = currentColumnsCount): Boolean {
        return isPremium() || userHasReward || columnsCount >= FREE_MIN_ALLOWED_COLUMNS
    }

    private fun isPremiumOrIsAbleToUseRowsCount(rowsCount: Int = currentRowsCount): Boolean {
        return isPremium() || userHasReward || rowsCount <= FREE_MAX_ALLOWED_ROWS
    }

    /**
     * Both limits must hold for free cropping unless the user is premium or rewarded. For example,
     * 4×6 passes while 4×7 and 1×2 fail.
     */
    private fun isPremiumOrIsAbleToCrop(): Boolean {
        return isPremium() || userHasReward || (currentColumnsCount >= FREE_MIN_ALLOWED_COLUMNS && currentRowsCount <= FREE_MAX_ALLOWED_ROWS)
    }

    private fun isNotPremiumAndNotAbleToCrop(): Boolean {
        return !isPremiumOrIsAbleToCrop()
    }

    /**
     * Decides whether the menu shows the lock item instead of the crop item.
     */
    private fun isLocked(): Boolean {
        return isNotPremiumAndNotAbleToCrop()
    }

    /**
     * Shows a progress dialog, which the ad listener dismisses on load or on failure, and then
     * requests a video for the prepared instance.
     */
    private fun loadRewardedVideoAd() {
        if (!isPremium()) {
            showProgressDialog(R.string.ucrop_loading_ad)
            AdLoadersKt.loadRewardedVideoAd(rewardedVideoAd!!)
        }
    }

    /**
     * If the current grid is allowed, the dialog is skipped and the crop starts. Otherwise the
     * dialog offers a purchase (positive), a rewarded video (negative) or cancel.
     */
    private fun showPremiumFeatureToCropDialog() {
        if (isPremiumOrIsAbleToCrop()) {
            Timber.d("showPremiumFeatureToCropDialog() and isPremiumOrIsAbleToCrop()")
            cropAndSaveImage()

            return
        }

        // Each choice only starts an action; a later crop needs another tap on the menu item.
        AlertDialog.Builder(this)
                .setTitle(R.string.ucrop_premium_feature_dialog_title)
                .setMessage(R.string.ucrop_premium_feature_dialog_message)
                .setPositiveButton(R.string.ucrop_premium_feature_dialog_positive_button) { _, _ ->
                    buyPremiumInAppPurchase()
                }
                .setNegativeButton(R.string.ucrop_premium_feature_dialog_negative_button) { _, _ ->
                    loadRewardedVideoAd()
                }
                .setNeutralButton(android.R.string.cancel) { _, _ -> }
                .show()
    }

    /**
     * Locked grids go to the dialog instead. The dialog only calls back here when the grid is
     * allowed, so the two methods do not call each other endlessly.
     */
    private fun cropAndSaveImage() {
        if (isNotPremiumAndNotAbleToCrop()) {
            Timber.d("cropAndSaveImage() and isNotPremiumAndNotAbleToCrop()")
            showPremiumFeatureToCropDialog()

            return
        }

        // Blocks touches and shows the loader while the crop runs; doFinally hides it again on
        // both success and error.
        showLoader()

        // Crops on the io scheduler and handles the result on the main thread, using the format
        // and quality from processOptions.
        gestureCropImageView.cropAndSaveImage(compressFormat, compressQuality)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    hideLoader()
                }
                .subscribe({ result ->
                    AnalyticsTracker.logGridProcessed(currentColumnsCount, currentRowsCount)
                    // Increments the saved count of processed grids once per successful crop.
                    SettingsStore.processedGridCount = SettingsStore.processedGridCount+1

                    // Passes the cropped file's URI, the grid size and the format to the preview.
                    // onActivityResult handles its result under PREVIEW_REQUEST_CODE.
                    startActivityForResult(
                            PreviewGridActivity
                                    .getLaunchIntent(this,
                                            result.uri,
                                            currentColumnsCount,
                                            currentRowsCount,
                                            compressFormat),
                            PREVIEW_REQUEST_CODE)

                    fadeIn(this, false)
                }, { throwable ->
                    setResultError(throwable)
                    finish()
                    TransitionHelper.instance.fadeOut(this)
                })
                .untilDestroy()
    }

    /**
     * Returns RESULT_OK without a data intent.
     */
    private fun setResultOk() {
        setResult(Activity.RESULT_OK)
    }

    /**
     * Puts the throwable into the result under UCrop.EXTRA_ERROR with UCrop.RESULT_ERROR.
     */
    private fun setResultError(throwable: Throwable) {
        setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, throwable))
    }

    /**
     * Called when the bitmap loads; the rows come from 3 divided by ImageSize.getAspectRatio,
     * rounded. For example, a ratio of 1.5 gives 2 rows, and a ratio of 0.4 gives 7.5, which
     * rounds to 8 rows; that exceeds the free limit of 6, so the grid starts locked.
     */
    internal fun setOptimalColumnsAndRows(imageSize: ImageSize) {
        //
        // Three columns; the rows follow the image aspect ratio
        //
        val aspectRatio = imageSize.getAspectRatio()

        // Each setter calls refreshAspectRatio, so the intermediate state briefly combines the new
        // columns with the old row count.
        val columns = 3

        // The picker value is set directly, and setColumns is then called explicitly to update the
        // state.
        findViewById<NumberPicker>(R.id.columnsNumberPicker).value = columns
        setColumns(columns)

        // At least one row, so very wide images don't lead to a division by zero
        val rowsCalculatedByAspectRatio = (columns / aspectRatio).roundToInt().coerceAtLeast(1)

        // Same pattern as for columns: the picker value, then setRows to update the aspect ratio,
        // overlay and menu.
        findViewById<NumberPicker>(R.id.rowsNumberPicker).value = rowsCalculatedByAspectRatio
        setRows(rowsCalculatedByAspectRatio)
    }

    /**
     * Clickable blocking view plus the loader menu item; onPrepareOptionsMenu hides both the crop
     * and lock items while this flag is true.
     */
    private fun showLoader() {
        findViewById<View>(R.id.blockingView).isClickable = true
        showLoader = true
        invalidateOptionsMenu()
    }

    /**
     * Reverses showLoader; it is called after image load, ad failure, leaving the app for an ad, a
     * cancelled preview and the end of every crop.
     */
    internal fun hideLoader() {
        findViewById<View>(R.id.blockingView).isClickable = false
        showLoader = false
        invalidateOptionsMenu()
    }

    /**
     * Premium users only get a toast and an error log. Otherwise the purchase flow starts through
     * BillingHelper.
     */
    private fun buyPremiumInAppPurchase() {
        if (isPremium()) {
            Toast.makeText(this, R.string.toast_already_premium, Toast.LENGTH_SHORT).show()
            Timber.e(RuntimeException("Is Premium and clicked tried to buy RemoveAds"))

            return
        }

        // A non-null result is logged as revenue, and a null result is logged as an error.
        val purchase = BillingHelper.instance.buyPremium2(this)

        if (purchase != null) {
            AnalyticsTracker.logRevenueEvent(purchase)
        } else {
            Timber.e(RuntimeException("billing flow not launched!"))
        }
    }

}
