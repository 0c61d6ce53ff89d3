/*
 * Home screen that turns a picked photo into Instagram-ready output in three modes: a wide image
 * cropped to an N:1 strip and split into N pieces, a single image padded with a colour or blur,
 * and a grid crop. A button tap or an incoming image share passes a storage-permission check, then
 * an image picker or ImageProcessorThread reports the file to onImagesChosen. That method loads
 * the EXIF data and uses the request id to pick one of three crop screens. Their results return to
 * onActivityResult, which sends each request code to a handler that splits, renders or saves the
 * output in the background, then shows progress and success dialogs and clears cache files.
 * Billing state is observed from onStart and hides the banner, drops the interstitial and
 * refreshes the menu. onResume recalculates how much storage could be freed.
 */
package pt.muffin.instapanorama.activities

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.text.format.Formatter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.kbeanie.multipicker.api.CacheLocation
import com.kbeanie.multipicker.api.ImagePicker
import com.kbeanie.multipicker.api.Picker
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import com.kbeanie.multipicker.core.threads.ImageProcessorThread
import com.alrefen.shared.model.ExifData
import com.alrefen.shared.model.ImageSize
import com.alrefen.shared.model.squareCount
import com.alrefen.shared.model.sliceCount
import com.alrefen.shared.model.fromPickedImage
import com.alrefen.shared.activity.BaseThemedActivity
import com.alrefen.shared.image.AdRequestHelper
import com.alrefen.shared.image.AnalyticsTracker
import com.alrefen.shared.image.BillingHelper
import com.alrefen.shared.image.ExifHelper
import com.alrefen.shared.image.ImageFileUtils as FileUtils
import com.alrefen.shared.image.BitmapSplitter as ImageCropperManager
import com.alrefen.shared.image.SettingsStore
import com.alrefen.shared.image.ShareHelper
import com.alrefen.shared.image.BitmapProcessor
import com.alrefen.shared.image.TransitionHelper
import com.alrefen.shared.image.MediaScanHelper.scanFiles
import com.alrefen.shared.toolbar.ClampKt.clamp
import com.alrefen.shared.toolbar.findTitleView
import com.alrefen.shared.image.AdLoadersKt.loadBannerAd
import com.alrefen.shared.image.AdLoadersKt.loadInterstitialAd
import com.alrefen.shared.image.PremiumStateKt.observePremium
import com.alrefen.shared.image.ActivityTransitionsKt.fadeIn
import com.alrefen.shared.permission.RxPermissions as PermissionHelper
import com.alrefen.shared.image.click.ViewClicksKt.clicks
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.model.AspectRatio
import com.yalantis.ucrop.ui.activities.GridCropActivity
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import pt.muffin.instapanorama.R
import pt.muffin.instapanorama.activities.swipeabletutorial.SwipeableTutorialActivity
import pt.muffin.instapanorama.utils.RateAppHelper
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Acts as its own ImagePickerCallback, so the gallery picker and the share-intent processing
 * threads both report to onImagesChosen and onError here.
 */
class MainActivity : BaseThemedActivity(), ImagePickerCallback {

    /**
     * Built lazily by getImagePicker on first use and then reused for every mode; only its request
     * id changes between picks.
     */
    private lateinit var imagePicker: ImagePicker
    /**
     * The title view found inside the toolbar; tapping it opens the Instagram intent that
     * ShareHelper builds.
     */
    private lateinit var toolbarTitleTextView: TextView

    override val layoutId: Int = R.layout.activity_main

    override val darkThemeId: Int = R.style.AppThemeBlack_LightStatusBar

    override val lightThemeId: Int = R.style.AppThemeWhite_LightStatusBar

    private lateinit var rxPermissions: PermissionHelper
    /**
     * Null for premium users, either because setupAds never built it or because the premium
     * observer in onStart cleared it; showInterstitialAd checks for null before using it.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Saved and restored under "picker_path" and handed to reinitialize when the picker is first
     * built.
     */
    private var pickerPath: String? = null
    /**
     * Id of the last picker launch, saved as "request_id" so that a PICK_IMAGE_DEVICE result
     * arriving after recreation can rebuild the picker with the same id before submitting the
     * result.
     */
    private var requestId: Int = 0

    override fun initViews() {
        // Toolbar
        setSupportActionBar(toolbar)
        toolbarTitleTextView = toolbar.findTitleView(this)

        // Holds the permission helper used by both the click transformer and the share-intent
        // request; it must exist before any click subscription below is built.
        rxPermissions = PermissionHelper(this)
        // Connects billing under the tag "MainActivity"; onDestroy passes the same tag to
        // disconnect.
        BillingHelper.instance.connect(this, "MainActivity")
        // setupAds reads isPremium2 at this moment; if premium status is not yet true, ads are
        // loaded and can later be hidden by the premium observer in onStart.
        setupAds()

        clicks(toolbarTitleTextView, null)
            .subscribe {
                AnalyticsTracker.logPanoramaHashtagClicked()
                startActivity(ShareHelper.INSTANCE.createOpenInstagramIntent(this))
            }
            .untilDestroy()

        // Every click passes through storagePermissionTransformer, so it arrives as a Boolean:
        // true opens the picker with request id 1234, which onImagesChosen routes to
        // startSwipeableCrop; false shows the permission dialog.
        clicks(swipeableButton, null)
            .compose(storagePermissionTransformer())
            .subscribe {
                if (it) {
                    launchSwipeablePicker()
                } else {
                    showStoragePermissionDialog()
                }
            }
            .untilDestroy()

        // Same permission gate; request id 1236 leads onImagesChosen to startNoCropCrop.
        clicks(noCropButton, null)
            .compose(storagePermissionTransformer())
            .subscribe {
                if (it) {
                    launchNoCropPicker()
                } else {
                    showStoragePermissionDialog()
                }
            }
            .untilDestroy()

        // Same permission gate; request id 1238 leads onImagesChosen to startGridCrop.
        clicks(gridButton, null)
            .compose(storagePermissionTransformer())
            .subscribe {
                if (it) {
                    launchGridPicker()
                } else {
                    showStoragePermissionDialog()
                }
            }
            .untilDestroy()

        clicks(freeUpSpaceContainer, null)
            .compose(storagePermissionTransformer())
            .subscribe {
                if (it) {
                    // Launched with request code 342; a RESULT_OK for it in onActivityResult
                    // reruns calculateFreeUpSpace, so the row reflects the space left after
                    // cleanup.
                    FreeUpSpaceActivity.launch(this, 342)
                    fadeIn(this, false)
                } else {
                    showStoragePermissionDialog()
                }
            }
            .untilDestroy()

        // This is capable of launching image picker
        handleIncomingIntent(intent)
    }

    /**
     * Each subscription here is paired with untilStop, and onStart runs on every return to the
     * screen, so the billing observers are rebuilt each time it becomes visible.
     */
    override fun onStart() {
        super.onStart()
        BillingHelper.instance.premiumState
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { isPremium ->
                if (isPremium) {
                    // Once premium, the banner is hidden and the interstitial reference dropped,
                    // so showInterstitialAd then only logs a null; the menu is refreshed on every
                    // emission because onCreateOptionsMenu computes the remove-ads item from
                    // premium state.
                    adView.visibility = View.GONE
                    interstitialAd = null
                }
                invalidateOptionsMenu()
            }
            .untilStop()

        // combineLatest emits only after both sources have emitted once, then on every change of
        // either; the only effect is a menu refresh so the remove-ads item tracks both values.
        Observables
            .combineLatest(BillingHelper.instance.premiumState, observePremium(BillingHelper.instance))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                invalidateOptionsMenu()
            }
            .untilStop()

        BillingHelper.instance.purchases
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Runs once per purchase emission, thanking the user and logging the purchase
                // together with its SKU details.
                Toast.makeText(this, R.string.thanks_for_supporting_panoramacrop, Toast.LENGTH_LONG).show()
                AnalyticsTracker.logPurchase(it.purchase, it.skuDetails)
            }
            .untilStop()
    }

    /**
     * Premium users get no ads at all. The banner stays hidden until onAdLoaded, which checks
     * premium again because the status may have changed while the request was pending.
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
                    // Load failures are only logged with a placement label; nothing here retries
                    // the request.
                    AdRequestHelper.instance.logAdLoadFailure(errorCode, "Home Banner")
                }
            }
            loadBannerAd(adView)

            // The local copy shadows the field; the field is assigned only after the listener is
            // attached and the load has been requested.
            val interstitialAd = InterstitialAd(this)
            interstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            interstitialAd.adListener = object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    AdRequestHelper.instance.logAdLoadFailure(errorCode, "Interstitial MainActivity")
                }
            }

            loadInterstitialAd(interstitialAd)
            this.interstitialAd = interstitialAd
        }
    }

    /**
     * Requests both storage permissions directly and emits a Boolean; used on the share-intent
     * path, where there is no click stream to transform.
     */
    private fun storagePermissionsObservable(): Observable<Boolean> =
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Returns a transformer that maps each upstream click to a Boolean permission result, which
     * the click subscriptions in initViews branch on.
     */
    private fun storagePermissionTransformer(): ObservableTransformer<Any, Boolean> =
        rxPermissions.ensure(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Checks without prompting, so calculateFreeUpSpace, which runs on every resume, never opens a
     * permission request.
     */
    private fun hasStoragePermissions(): Boolean =
        rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) &&
            rxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Acts only for a share intent carrying an image stream. The dialog's positions 0, 1 and 2
     * start processing threads with request ids 1235, 1237 and 1239, which onImagesChosen routes
     * like 1234, 1236 and 1238 but logs with false as the second argument to logFileChosen.
     */
    private fun handleIncomingIntent(intent: Intent) {
        getSharedUri(intent)?.let { uri ->
            storagePermissionsObservable().subscribe {
                if (it) {
                    val items = arrayOf<CharSequence>("Swipeable", "NoCrop", "Grid")
                    AlertDialog.Builder(this)
                        .setItems(items) { _, which ->
                            when (which) {
                                0 -> pickSwipeableImages(uri.toString())
                                1 -> pickNoCropImages(uri.toString())
                                2 -> pickGridImages(uri.toString())
                                else -> Timber.e(IllegalArgumentException("Invalid option: $which"))
                            }
                        }
                        .show()
                } else {
                    showStoragePermissionDialog()
                }
            }.untilDestroy()
        }
    }

    /**
     * Reads EXTRA_STREAM only after isSharedImageIntent has confirmed ACTION_SEND, an image MIME
     * type and non-null extras; that check reads the activity's current intent rather than the
     * argument.
     */
    private fun getSharedUri(intent: Intent): Uri? = if (isSharedImageIntent) {
        intent.getParcelableExtra(Intent.EXTRA_STREAM)
    } else {
        null
    }

    /**
     * Each launcher differs only in request id; getImagePicker stores it on the shared picker and
     * in the field before the picker opens, and onImagesChosen later chooses the crop screen from
     * it.
     */
    private fun launchSwipeablePicker() {
        val picker = getImagePicker(1234)
        picker.pickImage()
        fadeIn(this, false)
    }

    private fun launchNoCropPicker() {
        val picker = getImagePicker(1236)
        picker.pickImage()
        fadeIn(this, false)
    }

    private fun launchGridPicker() {
        val picker = getImagePicker(1238)
        picker.pickImage()
        fadeIn(this, false)
    }

    /**
     * Built once with metadata generation on, thumbnails off, the external cache directory and
     * this activity as callback. The request id is reapplied on every call because one instance
     * serves all three modes, and it is mirrored in the field so it survives instance-state
     * saving.
     */
    private fun getImagePicker(requestId: Int): ImagePicker {
        if (!this::imagePicker.isInitialized) {
            imagePicker = ImagePicker(this).apply {
                reinitialize(pickerPath)
                shouldGenerateMetadata(true)
                shouldGenerateThumbnails(false)
                setImagePickerCallback(this@MainActivity)
                setCacheLocation(CacheLocation.EXTERNAL_CACHE_DIR)
            }
        }
        this.requestId = requestId
        imagePicker.setRequestId(requestId)

        return imagePicker
    }

    /**
     * Uses only the first chosen image; a null or empty list returns at once. EXIF loads on the IO
     * scheduler and is parsed on the main thread; any failure in either step becomes an empty
     * ExifData, so the crop still goes ahead. The Software tag is set to the app name, and the
     * result of putTag is what is passed on as exifInfoToSave.
     */
    override fun onImagesChosen(list: List<ChosenImage>?) {
        val chosen = list?.firstOrNull() ?: return
        val imagePath = chosen.originalPath
        val fileName = chosen.displayName
        val imageSize = fromPickedImage(chosen)
        val inputExtension = FileUtils.getFileExtension(chosen.displayName)

        ExifHelper.instance.loadExifAsync(imagePath)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { ExifData.fromExifInterface(it) }
            .onErrorReturn { ExifData() }
            .map { exifInfoToSave ->
                exifInfoToSave.putTag("Software", getString(R.string.app_name))
            }
            .subscribe({ exifInfoToSave ->
                Timber.d("onImagesChosen... Picked Image Resolution: %s", imageSize)
                // A zero width or height stops gallery picks with the invalid-input dialog; for a
                // share intent the check is skipped and the request runs with the zero size.
                if (imageSize.width == 0 || imageSize.height == 0) {
                    if (!isSharedImageIntent) {
                        showInvalidInputErrorDialog()
                        return@subscribe
                    }
                }
                val requestId = chosen.requestId
                // The flag is true only for the three in-app picker ids; the share-path ids 1235,
                // 1237 and 1239 give false.
                AnalyticsTracker.logFileChosen(
                    chosen,
                    requestId == 1234 ||
                            requestId == 1236 ||
                            requestId == 1238
                )
                // Kept as a lambda so it can run at once or later from the unsupported-extension
                // dialog's continue button. Each mode accepts two ids, the even one from the
                // gallery picker and the odd one from the share path; any other id is only logged
                // and nothing starts.
                val request = {
                    when (requestId) {
                        1234, 1235 ->
                            startSwipeableCrop(
                                fileName,
                                imagePath,
                                imageSize,
                                inputExtension,
                                exifInfoToSave
                            )
                        1236, 1237 ->
                            startNoCropCrop(
                                fileName,
                                imagePath,
                                imageSize,
                                inputExtension,
                                exifInfoToSave
                            )
                        1238, 1239 ->
                            startGridCrop(
                                fileName,
                                imagePath,
                                imageSize,
                                inputExtension,
                                exifInfoToSave
                            )
                        else ->
                            Timber.e("requestId invalid: %d", chosen.requestId)
                    }
                }

                // An unrecognized extension is not rejected: the user may continue anyway, and
                // cancelling drops the request.
                if (!FileUtils.isImageExtension(inputExtension)) {
                    showUnsupportedExtensionDialog(inputExtension, DialogInterface.OnClickListener { _, _ ->
                        request()
                    })
                } else {
                    request()
                }
            }, {
                Timber.e(it)
            })
            .untilDestroy()
    }

    private fun showUnsupportedExtensionDialog(inputExtension: String, listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_unsupported_extension_title)
            .setMessage(getString(R.string.dialog_unsupported_extension_message, inputExtension))
            .setPositiveButton(R.string.dialog_unsupported_extension_continue_button, listener)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Elvis binds tighter than &&, so this reads as (action is ACTION_SEND, false if null) &&
     * (type starts with "image/", false if null) && extras != null. Example: ACTION_SEND with
     * "image/jpeg" and extras gives true; ACTION_VIEW or a missing type gives false.
     */
    private val isSharedImageIntent: Boolean
        get() {
            val intent = intent ?: return false

            return intent.action?.let {
                Intent.ACTION_SEND == it
            } ?: false &&
                    intent.type?.startsWith("image/") ?: false &&
                        intent.extras != null
        }

    /**
     * Configures the strip crop screen. The cropped output goes to cache file number 0 derived
     * from fileName, as JPEG only when the input is JPEG and the setting is not "PNG", otherwise
     * as PNG. So a PNG input with the setting "JPG" still crops to PNG here, and the final format
     * is chosen later by getSwipeableFormat.
     */
    private fun startSwipeableCrop(
        fileName: String,
        originalPath: String,
        imageSize: ImageSize,
        inputExtension: String,
        exifInfoToSave: ExifData
    ) {
        val uCropWithOptions = UCrop.Options().run {
            val uCrop: UCrop

            val outputFormat = SettingsStore.outputFormat
            if (FileUtils.isJpegPath(inputExtension) &&
                !"PNG".equals(outputFormat)) {
                uCrop = UCrop.of(
                    Uri.fromFile(File(originalPath)),
                    Uri.fromFile(FileUtils.getNumberedCacheFile(fileName, 0, "jpg", this@MainActivity))
                )
                setCompressionFormat(Bitmap.CompressFormat.JPEG)
            } else {
                uCrop = UCrop.of(
                    Uri.fromFile(File(originalPath)),
                    Uri.fromFile(FileUtils.getNumberedCacheFile(fileName, 0, "png", this@MainActivity))
                )
                setCompressionFormat(Bitmap.CompressFormat.PNG)
            }

            setCompressionQuality(100)
            // Nine N:1 ratios for N from 2 to 10, each at array position N − 2, which the index
            // calculation below relies on.
            val aspectRatioList = arrayOf(
                AspectRatio("2", 2f, 1f),
                AspectRatio("3", 3f, 1f),
                AspectRatio("4", 4f, 1f),
                AspectRatio("5", 5f, 1f),
                AspectRatio("6", 6f, 1f),
                AspectRatio("7", 7f, 1f),
                AspectRatio("8", 8f, 1f),
                AspectRatio("9", 9f, 1f),
                AspectRatio("10", 10f, 1f)
            )

            // The starting ratio comes from the saved slice count if one exists and sticky loading
            // is on, else from a slice count derived from the saved aspect ratio, else from the
            // image's square count. Each count is clamped to 2..10 so that subtracting 2 yields an
            // index 0..8 into the nine-entry list. Example: a square count of 4 gives index 2, the
            // "4" ratio; a count of 15 clamps to 10, index 8.
            val aspectRatioIndex = if (SettingsStore.hasStickyImageOptionsLastSwipeableSlices() &&
                SettingsStore.loadLastStickyImageOptionsSwipeableSlices) {
                clamp(SettingsStore.stickyImageOptionsLastSwipeableSlices, 2, 10) - 2
            } else if(SettingsStore.loadLastStickyImageOptionsSwipeableAspectRatio) {
                val sliceCount = imageSize.sliceCount(SettingsStore.stickyImageOptionsLastSwipeableAspectRatio)
                clamp(sliceCount, 2, 10) - 2
            } else {
                val sliceCount = imageSize.squareCount()
                clamp(sliceCount, 2, 10) - 2
            }
            val activeRatio = aspectRatioList[aspectRatioIndex]

            setAspectRatioOptions(aspectRatioIndex, *aspectRatioList)
            // Grid counts come from the active ratio: N:1 passes N − 1 columns and 0 rows, so the
            // 4:1 ratio passes 3 and 0.
            setCropGridColumnCount(activeRatio.aspectRatioX.toInt() - 1)
            setCropGridRowCount(activeRatio.aspectRatioY.toInt() - 1)
            setAllowedGestures(1, 3, 1)
            setToolbarColor(ContextCompat.getColor(this@MainActivity, R.color.colorAccentLegacy))
            setStatusBarColor(ContextCompat.getColor(this@MainActivity, R.color.colorPrimaryDarkLegacy))
            setActiveWidgetColor(ContextCompat.getColor(this@MainActivity, R.color.colorAccentLegacy))
            setToolbarWidgetColor(ContextCompat.getColor(this@MainActivity, android.R.color.white))
            setToolbarTitle(getString(R.string.swipeable))
            // The input extension and EXIF travel with the crop options; handleSwipeableResult
            // reads them back through UCrop.getInputExtension (via getSwipeableFormat) and
            // UCrop.getExifInfoToSave.
            withInputExtension(inputExtension)
            withExifInfoToSave(exifInfoToSave)

            uCrop.withOptions(this)
        }
        uCropWithOptions.startUCrop(this)
        fadeIn(this, false)
    }

    /**
     * Uses the same JPEG-or-PNG rule and cache file 0 as the strip mode, then opens NoCropActivity
     * at quality 100 under request code 72. onActivityResult sends a success for 72 to
     * handleNoCropResult and a cancel to cache clearing.
     */
    private fun startNoCropCrop(
        fileName: String,
        originalPath: String,
        imageSize: ImageSize,
        inputExtension: String,
        exifInfoToSave: ExifData
    ) {
        val outputFormat = SettingsStore.outputFormat

        val inputUri = Uri.fromFile(File(originalPath))
        val outputUri: Uri
        val compressionFormat: Bitmap.CompressFormat

        if (FileUtils.isJpegPath(inputExtension) &&
            !"PNG".equals(outputFormat)) {
            outputUri = Uri.fromFile(FileUtils.getNumberedCacheFile(fileName, 0, "jpg", this@MainActivity))
            compressionFormat = Bitmap.CompressFormat.JPEG
        } else {
            outputUri = Uri.fromFile(FileUtils.getNumberedCacheFile(fileName, 0, "png", this@MainActivity))
            compressionFormat = Bitmap.CompressFormat.PNG
        }
        val intent = NoCropActivity.createIntent(
            this,
            inputUri,
            outputUri,
            imageSize,
            inputExtension,
            exifInfoToSave,
            compressionFormat,
            100,
            null
        )
        startActivityForResult(intent, 72)
        fadeIn(this, false)
    }

    /**
     * Same output file and format rule as the strip mode but with no ratio list or grid counts.
     * The success path, handleGridResult, only clears caches and shows an interstitial, so no
     * saving happens in this class for this mode.
     */
    private fun startGridCrop(
        fileName: String,
        originalPath: String,
        imageSize: ImageSize,
        inputExtension: String,
        exifInfoToSave: ExifData
    ) {
        val uCropWithOptions = UCrop.Options().run {
            val uCrop: UCrop

            val outputFormat = SettingsStore.outputFormat
            if (FileUtils.isJpegPath(inputExtension) &&
                !"PNG".equals(outputFormat)) {
                uCrop = UCrop.of(
                    Uri.fromFile(File(originalPath)),
                    Uri.fromFile(FileUtils.getNumberedCacheFile(fileName, 0, "jpg", this@MainActivity))
                )
                setCompressionFormat(Bitmap.CompressFormat.JPEG)
            } else {
                uCrop = UCrop.of(
                    Uri.fromFile(File(originalPath)),
                    Uri.fromFile(FileUtils.getNumberedCacheFile(fileName, 0, "png", this@MainActivity))
                )
                setCompressionFormat(Bitmap.CompressFormat.PNG)
            }

            setCompressionQuality(100)
            setAllowedGestures(GridCropActivity.SCALE, GridCropActivity.ALL, GridCropActivity.SCALE)
            setToolbarColor(ContextCompat.getColor(this@MainActivity, R.color.colorAccentLegacy))
            setStatusBarColor(ContextCompat.getColor(this@MainActivity, R.color.colorPrimaryDarkLegacy))
            setActiveWidgetColor(ContextCompat.getColor(this@MainActivity, R.color.colorAccentLegacy))
            setToolbarWidgetColor(ContextCompat.getColor(this@MainActivity, android.R.color.white))
            setToolbarTitle(getString(R.string.grid))
            withInputExtension(inputExtension)
            withExifInfoToSave(exifInfoToSave)

            uCrop.withOptions(this)
        }
        uCropWithOptions.startGridCrop(this)
        TransitionHelper.instance.fadeIn(this)
    }

    /**
     * Picker errors are only logged; the user sees no message.
     */
    override fun onError(message: String) {
        Timber.e("File Picker: %s", message)
    }

    /**
     * Branches on result code first, then on request code, and fades the transition for every
     * returning screen. Both UCrop.RESULT_ERROR and 98 go to handleCropFailure whatever the
     * request code was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        TransitionHelper.instance.fadeOut(this)

        when (resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    UCrop.REQUEST_CROP ->
                        handleSwipeableResult(intent!!)
                    UCrop.REQUEST_GRID_CROP ->
                        handleGridResult()
                    72 ->
                        handleNoCropResult(intent!!)
                    342 ->
                        calculateFreeUpSpace()
                    347 -> {
                        if (intent!!.getBooleanExtra("DarkModeChanged", false)) {
                            recreate()
                        }
                    }
                    // The gallery result goes back to a picker rebuilt with the saved requestId,
                    // since the activity and picker may have been recreated while the gallery was
                    // open; the picker then calls onImagesChosen.
                    Picker.PICK_IMAGE_DEVICE -> {
                        val imagePicker = getImagePicker(requestId)
                        imagePicker.submit(intent)
                    }
                }
            }
            RESULT_CANCELED -> {
                when (requestCode) {
                    UCrop.REQUEST_GRID_CROP,
                    UCrop.REQUEST_CROP,
                    72 -> {
                        // Cancelling any of the three crop screens removes staged cache files in
                        // the background; the result is ignored.
                        FileUtils.clearCacheAsync(this)
                            .subscribeOn(Schedulers.io())
                            .subscribe()
                            .untilDestroy()
                    }
                    // Settings can report a theme change even on cancel, and the intent may be
                    // null here, hence the null-safe comparison with true.
                    347 -> {
                        if (intent?.getBooleanExtra("DarkModeChanged", false) == true) {
                            recreate()
                        }
                    }
                }
            }
            UCrop.RESULT_ERROR, 98 -> handleCropFailure(intent!!)
        }

    }

    /**
     * Saves the picker state before super so a recreated activity can finish a pending gallery
     * pick.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("picker_path", pickerPath)
        outState.putInt("request_id", requestId)
        super.onSaveInstanceState(outState)
    }

    /**
     * Android calls this before delivering onActivityResult to a recreated activity, so a pending
     * PICK_IMAGE_DEVICE result sees the restored request id; keys are read only if present,
     * leaving defaults otherwise.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("picker_path")) {
                pickerPath = savedInstanceState.getString("picker_path")
            }
            if (savedInstanceState.containsKey("request_id")) {
                requestId = savedInstanceState.getInt("request_id")
            }
        }
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Runs a shared URI through the picker's processing thread with request id 1235, so its result
     * reaches onImagesChosen like a gallery pick of the strip mode.
     */
    private fun pickSwipeableImages(vararg paths: String) {
        ImageProcessorThread(this, paths.toPickerMedia(), CacheLocation.EXTERNAL_CACHE_DIR).apply {
            setRequestId(1235)
            setShouldGenerateThumbnails(false)
            setShouldGenerateMetadata(true)
            setImagePickerCallback(this@MainActivity)
        }.start()
    }

    /**
     * Same processing thread with request id 1237, routed to the padded single-image mode.
     */
    private fun pickNoCropImages(vararg paths: String) {
        ImageProcessorThread(this, paths.toPickerMedia(), CacheLocation.EXTERNAL_CACHE_DIR).apply {
            setRequestId(1237)
            setShouldGenerateThumbnails(false)
            setShouldGenerateMetadata(true)
            setImagePickerCallback(this@MainActivity)
        }.start()
    }

    /**
     * Same processing thread with request id 1239, routed to the grid mode.
     */
    private fun pickGridImages(vararg paths: String) {
        ImageProcessorThread(this, paths.toPickerMedia(), CacheLocation.EXTERNAL_CACHE_DIR).apply {
            setRequestId(1239)
            setShouldGenerateThumbnails(false)
            setShouldGenerateMetadata(true)
            setImagePickerCallback(this@MainActivity)
        }.start()
    }

    /**
     * Wraps each string as a ChosenImage with queryUri set, the Pictures directory type and the
     * "image" type, the shape ImageProcessorThread takes as input.
     */
    private fun Array<out String>.toPickerMedia(): List<ChosenImage> =
        map {
            ChosenImage().apply {
                queryUri = it
                directoryType = Environment.DIRECTORY_PICTURES
                type = "image"
            }
        }

    /**
     * The progress bar's maximum is the square count the crop reported, and each callback from the
     * splitter advances it by one. The doOnSuccess block sits before observeOn, so cache clearing
     * and deleting the cropped intermediate file happen before the switch to the main thread. A
     * null result URI shows the invalid-input dialog instead.
     */
    private fun handleSwipeableResult(data: Intent) {
        Timber.d("handleSwipeableResult()")

        val exifInfoToSave = UCrop.getExifInfoToSave(data)
        val resultUri = UCrop.getOutput(data)
        val horizontalAndVerticalSlicesCount = UCrop.getOutputSquaresCount(data)

        if (resultUri != null) {
            showHorizontalProgressDialog(
                R.string.progressbar_image_processing_title,
                R.string.progressbar_image_processing_message,
                horizontalAndVerticalSlicesCount
            )

            val outputFormat = getSwipeableFormat(data)

            ImageCropperManager.INSTANCE.splitFileAndSave(
                resultUri.path,
                horizontalAndVerticalSlicesCount,
                outputFormat,
                exifInfoToSave,
                this
            ) {
                incrementProgressOnMainThread()
            }
                .subscribeOn(Schedulers.io())
                .doOnSuccess {
                    Timber.d("handleSwipeableResult() - After splitImageAndSaveAndAddToMediaStoreSingle: %s", it)
                    AnalyticsTracker.logImageProcessed(it, horizontalAndVerticalSlicesCount)

                    FileUtils.clearCacheDirs(this@MainActivity)

                    val file = File(resultUri.path)
                    if (file.exists()) {
                        file.delete()
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({
                    // Counted only after a successful split, before the dialog and interstitial.
                    SettingsStore.processedImagesCount++
                    dismissProgressDialog()
                    showInterstitialAd()
                    AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_success)
                        .setMessage(R.string.dialog_success_photo_cropped_and_saved)
                        .setPositiveButton(R.string.dialog_button_open_instagram) { _, _ ->
                            if (!ShareHelper.INSTANCE.openInstagram(this)) {
                                Toast.makeText(this, R.string.toast_message_instagram_not_detected, Toast.LENGTH_LONG).show()
                            } else {
                                RateAppHelper.INSTANCE.showIfDue(this)
                            }
                        }
                        .setNegativeButton(R.string.later) { _, _ ->
                            RateAppHelper.INSTANCE.showIfDue(this)
                        }
                        .setNeutralButton(R.string.dialog_button_see_tutorial) { _, _ ->
                            AnalyticsTracker.logTutorialOpened("Home Share Dialog")
                            startActivity(SwipeableTutorialActivity.Companion.createIntent(this))
                        }
                        .show()
                }, { throwable ->
                    dismissProgressDialog()
                    showErrorDialog(throwable)
                })
                .untilDestroy()
        } else {
            showInvalidInputErrorDialog()
        }
    }

    /**
     * Crop output is not read here; the method only clears cache directories and shows an
     * interstitial.
     */
    private fun handleGridResult() {
        Timber.d("handleGridResult()")

        FileUtils.clearCacheDirs(this)

        showInterstitialAd()
    }

    // Progress updates arrive on a worker thread; the dialog must be touched on the main thread
    private fun incrementProgressOnMainThread() {
        // Each call builds its own Completable, so every splitter callback posts exactly one
        // increment.
        Completable.fromAction {
            incrementProgressInProgressDialog()
        }
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe()
            .untilDestroy()
    }

    /**
     * An empty output path shows the invalid-input dialog and logs an InvalidInputException.
     * Otherwise the blur flag picks createFixedRatioCrop or createSquareCrop; both end in the
     * saved File, the progress dialog wraps the rest of the chain, and the interstitial is shown
     * before the success dialog.
     */
    private fun handleNoCropResult(data: Intent){
        Timber.d("handleNoCropResult()")

        val path = NoCropActivity.getOutputUriExtra(data).path

        if (TextUtils.isEmpty(path)) {
            showInvalidInputErrorDialog()
            Timber.e(ImageCropperManager.InvalidInputException())
            return
        } else {
            val outputFormat = getNoCropFormat(data)

            val aspectRatio = NoCropActivity.getAspectRatio(data)

            val scale = NoCropActivity.getScale(data)

            val exifInfoToSave = NoCropActivity.getExifInfoExtra(data)

            val singleCreateFile: Single<File>
            if (NoCropActivity.isBlurSelected(data)) {
                singleCreateFile = createFixedRatioCrop(
                    path,
                    aspectRatio,
                    scale,
                    NoCropActivity.getBlurRadius(data),
                    outputFormat,
                    exifInfoToSave
                )
            } else {
                singleCreateFile = createSquareCrop(
                    path,
                    NoCropActivity.getColor(data),
                    aspectRatio,
                    scale,
                    outputFormat,
                    exifInfoToSave
                )
            }
            singleCreateFile
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(withProgressDialog(R.string.dialog_loading_exporting_message))
                .doOnSuccess {
                    showInterstitialAd()
                }
                .subscribe({
                    showSquareDialog(it)
                }, {
                    showErrorDialog(it)
                })
                .untilDestroy()
        }
    }

    /**
     * Offers sharing the saved file to Instagram. The share button first checks
     * isFinishingOrDestroyed, since the dialog can be tapped as the screen goes away. A failed
     * share shows a toast; a successful share or "later" may show the rating prompt.
     */
    private fun showSquareDialog(file: File) {
        AlertDialog.Builder(this@MainActivity)
            .setTitle(R.string.dialog_title_success)
            .setMessage(R.string.dialog_success_photo_square_cropped_and_saved)
            .setPositiveButton(
                R.string.dialog_button_open_instagram
            ) { _, _ ->
                if (isFinishingOrDestroyed) {
                    return@setPositiveButton
                }
                if (!ShareHelper.INSTANCE.shareToInstagram(
                        this@MainActivity,
                        file
                    )
                ) {
                    Toast.makeText(
                        this@MainActivity,
                        R.string.toast_message_instagram_not_detected,
                        Toast.LENGTH_LONG
                    )
                        .show()
                } else {
                    RateAppHelper.INSTANCE.showIfDue(this@MainActivity)
                }
            }
            .setNegativeButton(
                R.string.later
            ) { _, _ ->
                RateAppHelper.INSTANCE.showIfDue(this@MainActivity)
            }
            .show()
    }

    /**
     * Caches are cleared before the dialog. OutOfMemoryError and ImageLoadException share the
     * out-of-memory dialog, InvalidInputException gets the invalid-input dialog, and everything
     * else the generic error dialog.
     */
    private fun showErrorDialog(throwable: Throwable) {
        Timber.e(throwable)
        AnalyticsTracker.logImageProcessedError(throwable)

        FileUtils.clearCacheDirs(this@MainActivity)

        if (throwable is OutOfMemoryError ||
            throwable is ImageCropperManager.ImageLoadException) {
            showOutOfMemoryDialog()
        } else if (throwable is ImageCropperManager.InvalidInputException) {
            showInvalidInputErrorDialog()
        } else {
            showUnknownErrorDialog()
        }
    }

    /**
     * Decodes the source with background colour, ratio and scale, saves the bitmap as a file, runs
     * a media scan and writes EXIF. Each flatMap passes the same File on through toSingleDefault,
     * so the chain ends with the saved file. The cache and the input file are removed only on
     * success. originalPath must be non-null here; handleNoCropResult rejects empty paths before
     * calling.
     */
    private fun createSquareCrop(
        originalPath: String?,
        backgroundColor: Int,
        aspectRatio: Double,
        scale: Double,
        outputFormat: Bitmap.CompressFormat,
        exifInfoToSave: ExifData?
    ): Single<File> {
        return BitmapProcessor.INSTANCE.decodeScaled(originalPath!!, backgroundColor, aspectRatio, scale)
            .flatMap { bitmap ->
                ImageCropperManager.INSTANCE.saveTileAsync(bitmap, 99, outputFormat)
            }
            .flatMap { file ->
                scanFiles(this, file).toSingleDefault(file)
            }
            .flatMap { file ->
                ExifHelper.instance.saveExifToFile(exifInfoToSave, file).toSingleDefault(file)
            }
            .doOnSuccess {
                FileUtils.clearCacheDirs(this@MainActivity)
                val originalFile = File(originalPath)
                if (originalFile.exists()) {
                    originalFile.delete()
                }
            }
            .doOnSuccess {
                Timber.d("handleNoCropResult() - COLOR - After splitImageAndSaveAndAddToMediaStoreSingle")
                AnalyticsTracker.logNoCropColorProcessed(aspectRatio, backgroundColor)
                SettingsStore.processedNoCropCount++
            }
    }

    /**
     * Same save, scan and EXIF chain as createSquareCrop, but the bitmap is built by decodeAndBlur
     * with the given radius; both modes increment the same processedNoCropCount.
     */
    private fun createFixedRatioCrop(
        originalPath: String?,
        aspectRatio: Double,
        scale: Double,
        blurRadius: Int,
        outputFormat: Bitmap.CompressFormat,
        exifInfoToSave: ExifData?
    ): Single<File> {
        return BitmapProcessor.INSTANCE.decodeAndBlur(this, originalPath!!, aspectRatio, scale, blurRadius)
            .flatMap { bitmap ->
                ImageCropperManager.INSTANCE.saveTileAsync(bitmap, 99, outputFormat)
            }
            .flatMap { file ->
                scanFiles(this, file).toSingleDefault(file)
            }
            .flatMap { file ->
                ExifHelper.instance.saveExifToFile(exifInfoToSave, file).toSingleDefault(file)
            }
            .doOnSuccess {
                FileUtils.clearCacheDirs(this@MainActivity)
                val originalFile = File(originalPath)
                if (originalFile.exists()) {
                    originalFile.delete()
                }
            }
            .doOnSuccess {
                Timber.d("handleNoCropResult() - BLUR - After splitImageAndSaveAndAddToMediaStoreSingle")
                AnalyticsTracker.logBlurProcessed(aspectRatio)
                SettingsStore.processedNoCropCount++
            }
    }

    /**
     * Premium is checked again at show time; a missing or not-yet-loaded ad is only logged and the
     * user continues without one.
     */
    private fun showInterstitialAd() {
        if (!BillingHelper.instance.isPremium2()) {
            val interstitialAd = interstitialAd
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded) {
                    interstitialAd.show()
                } else {
                    Timber.d("interstitialAd is not loaded")
                }
            } else {
                Timber.e("interstitialAd is null")
            }
        }
    }

    /**
     * "JPG" and "PNG" force the format; "Auto" and any other value follow the input extension
     * stored in the crop result. Example: setting "JPG" with a PNG input gives JPEG here, although
     * the crop intermediate was PNG.
     */
    private fun getSwipeableFormat(data: Intent): Bitmap.CompressFormat =
        when (SettingsStore.outputFormat) {
            "JPG" -> Bitmap.CompressFormat.JPEG
            "PNG" -> Bitmap.CompressFormat.PNG
            "Auto" -> FileUtils.formatFromExtension(UCrop.getInputExtension(data))
            else -> FileUtils.formatFromExtension(UCrop.getInputExtension(data))
        }

    /**
     * Same mapping as getSwipeableFormat, but the input extension comes from the NoCropActivity
     * result.
     */
    private fun getNoCropFormat(data: Intent): Bitmap.CompressFormat =
        when (SettingsStore.outputFormat) {
            "JPG" -> Bitmap.CompressFormat.JPEG
            "PNG" -> Bitmap.CompressFormat.PNG
            "Auto" -> FileUtils.formatFromExtension(NoCropActivity.getInputExtension(data))
            else -> FileUtils.formatFromExtension(NoCropActivity.getInputExtension(data))
        }

    private fun showOutOfMemoryDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_title_error)
            .setMessage(R.string.dialog_error_message_outofmemoryerror)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * An OutOfMemoryError dismisses progress and shows its dialog only while the activity is still
     * active; other errors show their message, or "Error" when there is none, and a missing error
     * shows the generic unknown-error text.
     */
    private fun handleCropFailure(data: Intent) {
        val error = UCrop.getError(data)
        if (error != null) {
            Timber.e(error, "handleCropError()")
            if (error is OutOfMemoryError) {
                if (!isFinishingOrDestroyed) {
                    dismissProgressDialog()
                    showOutOfMemoryDialog()
                }
            } else {
                Toast.makeText(this, error.message ?: "Error", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(this, R.string.dialog_error_message_unknownerror, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Sums the internal cache, the external cache and external Pictures directories when present,
     * and the panorama directory. Does nothing without storage permission, leaving the row as it
     * was. From onResume, a 2-second timeout applies; a timeout only logs and the row keeps its
     * previous state.
     */
    private fun calculateFreeUpSpace(fromResume: Boolean = false) {
        if (hasStoragePermissions()) {
            var singleTotalSize = Single.fromCallable {
                val paths = ArrayList<File>()
                paths.add(cacheDir)
                externalCacheDir?.let {
                    paths.add(it)
                }
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let {
                    paths.add(it)
                }
                paths.add(FileUtils.getPanoramaDir())

                FileUtils.totalSize(paths)
            }
            if (fromResume) {
                singleTotalSize = singleTotalSize.timeout(2, TimeUnit.SECONDS)
            }
            singleTotalSize
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ totalSize ->
                    if (totalSize > 1024*1024*5) {
                        val formatShortFileSize = Formatter.formatShortFileSize(freeUpXSpaceTextView.context, totalSize)
                        freeUpXSpaceTextView.text = getString(R.string.free_up_x_space, formatShortFileSize)
                        freeUpSpaceContainer.visibility = View.VISIBLE
                    } else {
                        freeUpSpaceContainer.visibility = View.GONE
                    }
                }, { Timber.e(it) })
                .untilPause()
        }
    }

    /**
     * The remove-ads item shows only when the user is not premium and billing is ready; the
     * observers in onStart call invalidateOptionsMenu so this runs again when either changes.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)

        val menuRemoveAds = menu.findItem(R.id.action_remove_ads)
        menuRemoveAds.isVisible = !BillingHelper.instance.isPremium2() && BillingHelper.instance.isBillingReady
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_instagram -> {
                AnalyticsTracker.logInstagramOpened()
                ShareHelper.INSTANCE.openInstagram(this)
                true
            }
            R.id.action_tutorial -> {
                AnalyticsTracker.logTutorialOpened("Home Menu")
                startActivity(SwipeableTutorialActivity.Companion.createIntent(this))
                TransitionHelper.instance.fadeIn(this)
                true
            }
            R.id.action_rate -> {
                SettingsStore.rateAppDialogShown = true
                AnalyticsTracker.logRateNow()
                ShareHelper.INSTANCE.openPlayStore(this)
                true
            }
            R.id.action_remove_ads -> {
                startRemoveAdsPurchase()
                true
            }
            R.id.action_settings -> {
                // Launched with request code 347; onActivityResult recreates this screen when the
                // result carries DarkModeChanged=true, whether it was OK or cancelled.
                SettingsActivity.Companion.launch(this, 347)
                TransitionHelper.instance.fadeIn(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Refuses when already premium and logs the attempt. buyPremium2 returning null is treated as
     * the billing flow not starting, which shows a generic error; otherwise the SKU is logged as a
     * revenue event.
     */
    private fun startRemoveAdsPurchase() {
        if (BillingHelper.instance.isPremium2()) {
            Toast.makeText(this, R.string.toast_already_premium, Toast.LENGTH_LONG).show()
            Timber.e(RuntimeException("Is Premium and clicked tried to buy RemoveAds"))
        } else {
            val skuDetails = BillingHelper.instance.buyPremium2(this)
            if (skuDetails != null) {
                AnalyticsTracker.logRevenueEvent(skuDetails)
            } else {
                Toast.makeText(this, R.string.toast_error_message_generic, Toast.LENGTH_LONG).show()
                Timber.e(RuntimeException("billing flow not launched!"))
            }
        }
    }

    /**
     * Resumes the banner and recomputes reclaimable space on every resume, with the timeout path
     * so the result appears quickly or not at all.
     */
    override fun onResume() {
        super.onResume()
        adView.resume()
        calculateFreeUpSpace(fromResume = true)
    }

    /**
     * The banner is paused before super.onPause.
     */
    override fun onPause() {
        adView.pause()
        super.onPause()
    }

    /**
     * Disconnects billing with the same tag used in initViews, then destroys the banner.
     */
    override fun onDestroy() {
        BillingHelper.instance.disconnect("MainActivity")
        adView.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Starts this screen with a plain explicit intent and no extras, so isSharedImageIntent is
         * false for it.
         */
        fun launch(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    MainActivity::class.java
                )
            )
        }
    }

}
