/*
 * Shows one image cut into equal vertical slices in a swipeable pager, then hands the launch
 * parameters back to the caller. Launch extras are read in loadIntentExtras, and initViews then
 * builds the views and runs one Rx chain: check the size, decode, split into columns, pick a color
 * per slice, fill the pager adapter, and optionally add a scaled square page. The per-slice colors
 * become crossfade drawables, which the page listener blends into the app bar while swiping.
 * Confirming, back and a failed load each set a result that echoes the launch extras and close the
 * screen.
 */
package com.yalantis.ucrop.ui.activities

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.material.appbar.AppBarLayout
import com.alrefen.shared.activity.BaseThemedActivity
import com.alrefen.shared.model.ExifData
import com.alrefen.shared.image.AdLoadersKt.loadBannerAd
import com.alrefen.shared.image.AdRequestHelper
import com.alrefen.shared.image.BillingHelper
import com.alrefen.shared.image.BitmapProcessor
import com.alrefen.shared.image.BitmapSplitter
import com.alrefen.shared.image.SettingsStore
import com.alrefen.shared.image.BitmapSizeReader
import com.alrefen.shared.image.CrossfadeDrawable
import com.alrefen.shared.image.TransitionHelper
import com.alrefen.shared.toolbar.ResourcesKt.getStatusBarHeight
import com.alrefen.shared.views.ToolbarPlus
import com.rd.PageIndicatorView
import com.yalantis.ucrop.R
import com.yalantis.ucrop.adapters.PreviewImagesPagerAdapter
import com.yalantis.ucrop.task.BitmapLoadTask
import com.yalantis.ucrop.util.BitmapLoadUtils
import com.yalantis.ucrop.view.WrapContentViewPager
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import androidx.palette.graphics.Palette
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class PreviewSwipeableActivity : BaseThemedActivity() {

	private lateinit var imageToPreviewUri: Uri

	/**
	 * Number of pager pages: the slices plus one extra page when withSquare is set.
	 */
	private var photosCount: Int = 0
	private var squaresCount: Int = 0
	private var withSquare: Boolean = false


	/**
	 * The adapter reports a color through this callback, and the callback paints the banner
	 * background with it.
	 */
	private var imagesPagerAdapter: PreviewImagesPagerAdapter = PreviewImagesPagerAdapter { findViewById<AdView>(R.id.adView).setBackgroundColor(it) }

	/**
	 * Computed on first use, which happens inside the load chain on an io thread, not during
	 * construction.
	 */
	private val maxBitmapSize: Int by lazy { BitmapLoadUtils.calculateMaxBitmapSize(this) }

	/**
	 * Both arrays are allocated only after the size check passes, one color per page and one
	 * crossfade per pair of neighbouring pages, so they stay uninitialized until the load chain
	 * reaches that point.
	 */
	private lateinit var swatchesColors: IntArray
	private lateinit var crossfadeDrawables: Array<CrossfadeDrawable?>

	override val layoutId = R.layout.ucrop_activity_preview_swipeable
	override val darkThemeId = R.style.AppThemeBlack_TranslucentStatus
	override val lightThemeId = R.style.AppThemeWhite_TranslucentStatus

	override fun loadIntentExtras() {
		super.loadIntentExtras()
		imageToPreviewUri = intent.getParcelableExtra(EXTRA_IMAGE_URI)
		squaresCount = intent.getIntExtra(EXTRA_SQUARES_COUNT, 2)
		withSquare = intent.getBooleanExtra(EXTRA_WITH_SQUARE, false)
		// With the default of 2 slices and withSquare set, there are 3 pages.
		photosCount = squaresCount + if (withSquare) 1 else 0
	}

	override fun initViews() {
		initAppBar()
		BillingHelper.instance.connect(this, BILLING_TAG)

		setupAds()
		setupViewPager()
		setupPageIndicator()
		setupProgressBar()
		// Only a hint to the runtime, given before the large decode starts.
		System.gc()

		val disposable = BitmapSizeReader.instance
				.readBitmapSizeAsync(imageToPreviewUri)
				.subscribeOn(Schedulers.io())
				.map { it.isValid }
				.flatMap { isValid ->
					if (isValid) {
						// Sized here, on the io thread, because the swatch step later in this
						// chain writes into them by index.
						swatchesColors = IntArray(photosCount)
						crossfadeDrawables = arrayOfNulls(photosCount - 1)
						// Both decode bounds scale with the slice count. With 3 slices, the image
						// may be up to three times maxBitmapSize in each dimension.
						return@flatMap BitmapLoadUtils.decodeBitmapSingle(
							this, imageToPreviewUri, imageToPreviewUri, maxBitmapSize * squaresCount, maxBitmapSize * squaresCount
						)
							.subscribeOn(Schedulers.io())
					} else {
						// Turns an invalid size into an error, so the chain skips to the error
						// handler below.
						return@flatMap Single.error<BitmapLoadTask.BitmapWorkerResult>(NullPointerException("Resolution is not valid!"))
					}
				}
				.map(BitmapLoadTask.BitmapWorkerResult::getBitmap)
				.flatMap { bitmapMaster ->
					BitmapSplitter.INSTANCE
							.splitIntoColumnsAsync(bitmapMaster, squaresCount)
							.subscribeOn(Schedulers.io())
							.doOnSuccess { bitmaps -> setupSwatchesColorsAndCrossfadeDrawables(bitmapMaster, bitmaps) }
							.ignoreElement()
							.toSingleDefault(PreviewImagesPagerAdapter.BitmapToSlice(bitmapMaster, squaresCount))

				}
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSuccess {
					// Runs on the main thread because the adapter is touched here. The page count
					// is refreshed only in the success handler.
					imagesPagerAdapter.updateImages(it, false)
				}
				.flatMap { bitmapToSlice ->
					if (withSquare) {
						val currentBitmap = bitmapToSlice.bitmap
						// Integer division gives one slice's width. For 1000x333 in 3 slices, this
						// is 333 / 333 = 1.0.
						val aspectRatioX = currentBitmap.width / squaresCount
						val aspectRatioY = currentBitmap.height
						val aspectRatio = aspectRatioX / aspectRatioY.toDouble()
						BitmapProcessor.INSTANCE
								.scaleBitmapAsync(bitmapToSlice.bitmap, -1, aspectRatio, 1.0)
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.doOnSuccess {
									// Places the scaled bitmap as the adapter's extra page,
									// alongside the slices.
									imagesPagerAdapter.updateExtraImage(it, false)
								}
								.ignoreElement()
								.toSingleDefault(bitmapToSlice)

					} else {
						// With no square page, the value passes through unchanged, so both
						// branches emit the same type.
						Single.just(bitmapToSlice)
					}
				}
				.compose(withLoading(findViewById<ProgressBar>(R.id.progressBar)))
				.subscribe({
					imagesPagerAdapter.notifyDataSetChanged()
					// Matches photosCount. The indicator stays hidden until the pages are ready.
					findViewById<PageIndicatorView>(R.id.pageIndicator).setCount(it.squaresCount + if (withSquare) 1 else 0)
					findViewById<PageIndicatorView>(R.id.pageIndicator).visibility = View.VISIBLE
				}, {
					Timber.e(it)
					// Out-of-memory errors get their own message, and every other failure gets the
					// generic one.
					if (it is OutOfMemoryError) {
						Toast.makeText(this, getString(R.string.dialog_error_message_outofmemoryerror), Toast.LENGTH_SHORT).show()
					} else {
						Toast.makeText(this, getString(R.string.dialog_error_message_unknownerror), Toast.LENGTH_SHORT).show()
					}
					// Even a failed load reports RESULT_OK with the echoed extras before the
					// screen closes.
					setResultUriOk()
					finish()
					TransitionHelper.instance.fadeOut(this@PreviewSwipeableActivity)
				})
		// Ties the subscription to the activity's lifetime, so it is disposed when the activity is
		// destroyed.
		disposable.untilDestroy()
	}

	override fun onStart() {
		super.onStart()
		// Checked again on every start. A premium state hides the banner, and the subscription is
		// disposed on stop.
		val disposable = BillingHelper.instance
				.getPremiumState()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { if (it) findViewById<AdView>(R.id.adView).visibility = View.GONE }
		disposable.untilStop()
	}

	override fun onResume() {
		super.onResume()
		// The banner is paused and resumed together with the activity, and destroyed in onDestroy.
		findViewById<AdView>(R.id.adView).resume()
	}

	override fun onPause() {
		findViewById<AdView>(R.id.adView).pause()
		super.onPause()
	}

	override fun onDestroy() {
		BillingHelper.instance.disconnect(BILLING_TAG)
		findViewById<AdView>(R.id.adView).destroy()
		super.onDestroy()
	}

	private fun setupAds() {
		// Premium users never load a banner. The banner only becomes visible from onAdLoaded.
		if (BillingHelper.instance.isPremium2()) {
			return
		}
		findViewById<AdView>(R.id.adView).apply {
			adListener = object : AdListener() {
				override fun onAdLoaded() {
					super.onAdLoaded()
					// Premium status is checked again on load, so a purchase made while the ad was
					// loading keeps the banner hidden.
					if (!BillingHelper.instance.isPremium2())
						findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
				}

				override fun onAdFailedToLoad(errorCode: Int) {
					super.onAdFailedToLoad(errorCode)
					AdRequestHelper.instance.logAdLoadFailure(errorCode, "Preview Swipeable Banner")
				}
			}
			loadBannerAd(this)
		}
	}

	/*
	Picks a swatch color for every slice and builds the crossfade drawables between neighbouring slices
	 */
	internal fun setupSwatchesColorsAndCrossfadeDrawables(currentBitmap: Bitmap, slicedBitmaps: List<Bitmap>) {
		// Used for any slice whose palette has neither a vibrant nor a muted swatch.
		val defaultColor = ContextCompat.getColor(this, R.color.dark_gray)
		if (withSquare) {
			TODO("(withSquare) in setupSwatchesColorsAndCrossfadeDrawables")
		}
		// Recycled bitmaps are skipped, so the indices count only the remaining slices.
		slicedBitmaps
				.filter { !it.isRecycled }
				.forEachIndexed { index, bitmap ->
					val palette = Palette.from(bitmap).generate()
					val swatchesList = listOf(palette.vibrantSwatch, palette.mutedSwatch)
					// The vibrant swatch wins when it exists, and the muted swatch is the
					// fallback.
					val swatch = swatchesList.filterNotNull().firstOrNull()
					swatchesColors[index] = swatch?.rgb ?: defaultColor
					// Each slice after the first pairs its color with the previous one. With 3
					// slices, colors [a, b, c] give crossfades [a to b, b to c].
					if (index > 0) {
						val fromColor = swatchesColors[index - 1]
						val toColor = swatchesColors[index]
						val crossFadeDrawable = CrossfadeDrawable()
						crossFadeDrawable.setStartDrawable(ColorDrawable(fromColor))
						crossFadeDrawable.setEndDrawable(ColorDrawable(toColor))
						crossfadeDrawables[index - 1] = crossFadeDrawable
					}
				}
	}

	private fun setupProgressBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			val color = ColorStateList.valueOf(Color.WHITE)
			findViewById<ProgressBar>(R.id.progressBar).indeterminateTintList = color
		}
	}

	private fun setupPageIndicator() {
		findViewById<PageIndicatorView>(R.id.pageIndicator).apply {
			visibility = View.INVISIBLE
			scaleFactor = 0.75f
			setPadding(6)
		}
	}

	private fun setupViewPager() {
		findViewById<WrapContentViewPager>(R.id.viewPager).apply {
			adapter = imagesPagerAdapter
		}
		findViewById<WrapContentViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
			override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
				// position is the page on the left during a drag. Only pages that have a right
				// neighbour own a crossfade, so the last page leaves the app bar as it is.
				if (position < crossfadeDrawables.size) {
					// The app bar background follows the drag. At page 0 with offset 0.5, it shows
					// the a-to-b crossfade halfway through.
					findViewById<AppBarLayout>(R.id.appBarLayout).background = getCrossfadeDrawable(position, positionOffset)
				}
			}

			override fun onPageSelected(position: Int) {
			}

			override fun onPageScrollStateChanged(state: Int) {
			}

		})
	}

	private fun setResultUriOk() {
		setResultUriFromIntent(Activity.RESULT_OK)
	}

	private fun setResultUriCanceled() {
		setResultUriFromIntent(Activity.RESULT_CANCELED)
	}

	private fun setResultUriFromIntent(resultCode: Int) {
		intent?.let {
			// Missing values are only logged. The result is still built with the defaults below.
			if (!it.hasExtra(EXTRA_RESULT_ASPECT_RATIO)
					|| !it.hasExtra(EXTRA_IMAGE_WIDTH)
					|| !it.hasExtra(EXTRA_IMAGE_HEIGHT)
			) {
				Timber.w("intent doesn't have all extras!")
			}
			val imageAspectRatio = it.getFloatExtra(EXTRA_RESULT_ASPECT_RATIO, 0f)
			val offsetX = it.getIntExtra(EXTRA_OFFSET_X, 0)
			val offsetY = it.getIntExtra(EXTRA_OFFSET_Y, 0)
			val imageWidth = it.getIntExtra(EXTRA_IMAGE_WIDTH, 0)
			val imageHeight = it.getIntExtra(EXTRA_IMAGE_HEIGHT, 0)
			// Read back from the intent, so the result holds the launch value and not the field.
			val squaresCount = it.getIntExtra(EXTRA_SQUARES_COUNT, 2)
			val extension = it.getStringExtra(EXTRA_INPUT_EXTENSION)
			val exifInfoToSave = it.getParcelableExtra<ExifData>(EXTRA_EXIF_INFO_TO_SAVE)
			setResultUri(resultCode, imageToPreviewUri, imageAspectRatio, offsetX, offsetY
					, imageWidth, imageHeight, squaresCount, extension, exifInfoToSave)
		}
	}

	private fun setResultUri(resultCode: Int, imageToPreviewUri: Uri, imageAspectRatio: Float
	                         , offsetX: Int, offsetY: Int, imageWidth: Int, imageHeight: Int, squaresCount: Int
	                         , inputExtension: String, exifInfoToSave: ExifData) {
		// The result carries the same keys as launchActivityForResult, apart from the withSquare
		// flag.
		setResult(resultCode, Intent()
				.putExtra(EXTRA_IMAGE_URI, imageToPreviewUri)
				.putExtra(EXTRA_RESULT_ASPECT_RATIO, imageAspectRatio)
				.putExtra(EXTRA_OFFSET_X, offsetX)
				.putExtra(EXTRA_OFFSET_Y, offsetY)
				.putExtra(EXTRA_IMAGE_WIDTH, imageWidth)
				.putExtra(EXTRA_IMAGE_HEIGHT, imageHeight)
				.putExtra(EXTRA_SQUARES_COUNT, squaresCount)
				.putExtra(EXTRA_INPUT_EXTENSION, inputExtension)
				.putExtra(EXTRA_EXIF_INFO_TO_SAVE, exifInfoToSave)
		)
	}

	private fun getCrossfadeDrawable(index: Int, positionOffset: Float): CrossfadeDrawable {
		// Requires that the swatch step has already filled this slot. The listener's bounds check
		// keeps the index inside the array.
		val crossfadeDrawable = crossfadeDrawables[index]!!
		// positionOffset runs from 0 to 1 across one swipe and is passed straight through as the
		// blend progress.
		crossfadeDrawable.setProgress(positionOffset)
		return crossfadeDrawable
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.ucrop_preview_activity, menu)
		val menuItemLoader = menu.findItem(R.id.menu_loader)
		val menuItemLoaderIcon = menuItemLoader.icon
		if (menuItemLoaderIcon != null) {
			try {
				// Mutating gives this item its own drawable state, so the white tint does not
				// reach other users of the same resource.
				menuItemLoaderIcon.mutate()
				menuItemLoaderIcon.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP)
				menuItemLoader.icon = menuItemLoaderIcon
			} catch (e: IllegalStateException) {
				Timber.e(e, "%s - %s", e.message, getString(R.string.ucrop_mutate_exception_hint))
			}
			(menuItemLoader.icon as Animatable).start()

		}
		val menuItemCrop = menu.findItem(R.id.menu_crop)
		val menuItemCropIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_done)
		if (menuItemCropIcon != null) {
			menuItemCropIcon.mutate()
			menuItemCropIcon.setColorFilter(ContextCompat.getColor(this, android.R.color.white),
					PorterDuff.Mode.SRC_ATOP)
			menuItemCrop.icon = menuItemCropIcon
		}

		return true
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		// Only the crop action is shown. The loader item stays hidden on every preparation.
		menu.findItem(R.id.menu_crop).isVisible = true
		menu.findItem(R.id.menu_loader).isVisible = false
		return super.onPrepareOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.menu_crop) {
			// Remembers the slice layout for the next session, together with the per-slice ratio
			// below.
			SettingsStore.stickyImageOptionsLastSwipeableSlices = squaresCount
			// One slice's ratio, as MainActivity turns it back into a count: 3:1 in 3 slices stores 1.
			SettingsStore.stickyImageOptionsLastSwipeableAspectRatio = intent.getFloatExtra(EXTRA_RESULT_ASPECT_RATIO, 0f) / squaresCount
			// Confirming returns RESULT_OK with the echoed extras and closes with a fade.
			setResultUriOk()
			finish()
			TransitionHelper.instance.fadeOut(this)
		} else if (item.itemId == android.R.id.home) {
			// Up navigation takes the same path as the back key, so it returns RESULT_CANCELED.
			onBackPressed()
		}

		return super.onOptionsItemSelected(item)
	}

	override fun onBackPressed() {
		// The result must be set before super.onBackPressed, which finishes the activity.
		setResultUriCanceled()
		super.onBackPressed()
		TransitionHelper.instance.fadeOut(this)
	}

	private fun initAppBar() {
		val color = ContextCompat.getColor(this, R.color.dark_gray)
		// The theme uses a translucent status bar, so the app bar's top padding is set to the
		// status bar height to keep the toolbar below it.
		findViewById<AppBarLayout>(R.id.appBarLayout).setPadding(findViewById<AppBarLayout>(R.id.appBarLayout).paddingLeft,
				getStatusBarHeight(this),
				findViewById<AppBarLayout>(R.id.appBarLayout).paddingRight,
				findViewById<AppBarLayout>(R.id.appBarLayout).paddingBottom)
		// Starts as dark gray, the same color used as the swatch fallback, until the first swipe
		// swaps in a crossfade.
		findViewById<AppBarLayout>(R.id.appBarLayout).setBackgroundColor(color)
		findViewById<ToolbarPlus>(R.id.toolbar).setTitleTextColor(Color.WHITE)

		findViewById<ToolbarPlus>(R.id.toolbar).setTitleTextColor(Color.WHITE)
		findViewById<ToolbarPlus>(R.id.toolbar).setTitle(R.string.swipeable_preview_toolbar_title)
		findViewById<ToolbarPlus>(R.id.toolbar).setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_arrow_back))
		setSupportActionBar(findViewById<ToolbarPlus>(R.id.toolbar))
	}

	companion object {
		private const val BILLING_TAG = "PreviewSwipeableActivity"

		const val EXTRA_IMAGE_URI = "extra_image_uri"
		const val EXTRA_RESULT_ASPECT_RATIO = "extra_result_aspect_ratio"
		const val EXTRA_INPUT_EXTENSION = "extra_input_extension"
		const val EXTRA_IMAGE_WIDTH = "extra_image_width"
		const val EXTRA_IMAGE_HEIGHT = "extra_image_height"
		const val EXTRA_OFFSET_X = "extra_offset_x"
		const val EXTRA_OFFSET_Y = "extra_offset_y"
		const val EXTRA_SQUARES_COUNT = "extra_image_squares_count"
		const val EXTRA_WITH_SQUARE = "extra_with_square"
		const val EXTRA_EXIF_INFO_TO_SAVE = "extra_exif_info_to_save"

		/**
		 * Packs every value into the launch intent. All values except withSquare come back
		 * unchanged in the result.
		 */
		fun launchActivityForResult(activity: Activity, imageToPreview: Uri, imageAspectRatio: Float
		                            , offsetX: Int, offsetY: Int, imageWidth: Int, imageHeight: Int, squaresCount: Int
                                    , inputExtension: String, withSquare: Boolean, exifInfoToSave: ExifData, requestCode: Int) {
			activity.startActivityForResult(Intent(activity, PreviewSwipeableActivity::class.java)
					.putExtra(EXTRA_IMAGE_URI, imageToPreview)
					.putExtra(EXTRA_RESULT_ASPECT_RATIO, imageAspectRatio)
					.putExtra(EXTRA_OFFSET_X, offsetX)
					.putExtra(EXTRA_OFFSET_Y, offsetY)
					.putExtra(EXTRA_IMAGE_WIDTH, imageWidth)
					.putExtra(EXTRA_IMAGE_HEIGHT, imageHeight)
					.putExtra(EXTRA_SQUARES_COUNT, squaresCount)
					.putExtra(EXTRA_INPUT_EXTENSION, inputExtension)
					.putExtra(EXTRA_WITH_SQUARE, withSquare)
					.putExtra(EXTRA_EXIF_INFO_TO_SAVE, exifInfoToSave),
					requestCode
			)
		}

		fun getImageUri(data: Intent): Uri {
			return data.getParcelableExtra(EXTRA_IMAGE_URI)
		}

		fun getAspectRatio(data: Intent): Float {
			// This default is 1, while setResultUriFromIntent falls back to 0 when the extra is
			// absent.
			return data.getFloatExtra(EXTRA_RESULT_ASPECT_RATIO, 1f)
		}

		fun getOffsetX(data: Intent): Int {
			return data.getIntExtra(EXTRA_OFFSET_X, 0)
		}

		fun getOffsetY(data: Intent): Int {
			return data.getIntExtra(EXTRA_OFFSET_Y, 0)
		}

		fun getImageWidth(data: Intent): Int {
			return data.getIntExtra(EXTRA_IMAGE_WIDTH, 0)
		}

		fun getImageHeight(data: Intent): Int {
			return data.getIntExtra(EXTRA_IMAGE_HEIGHT, 0)
		}

		fun getSquaresCount(data: Intent): Int {
			// The default of 2 matches the one used in loadIntentExtras.
			return data.getIntExtra(EXTRA_SQUARES_COUNT, 2)
		}

		fun getInputExtension(data: Intent): String {
			return data.getStringExtra(EXTRA_INPUT_EXTENSION)
		}

		fun getExifInfoToSave(data: Intent): ExifData {
			return data.getParcelableExtra(EXTRA_EXIF_INFO_TO_SAVE)
		}
	}
}
