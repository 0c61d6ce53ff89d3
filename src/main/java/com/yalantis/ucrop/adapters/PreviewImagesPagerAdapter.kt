/*
 * Shows a bitmap cut into squares, one page per square, then an optional extra bitmap on one last
 * page, inside a ViewPager. Each page is built in instantiateItem. A slice page crops its square
 * on the io scheduler through BitmapSplitter. The extra page goes through the same scheduler hop.
 * The page's subscription is stored in the view's tag, and destroyItem disposes it. Live views are
 * kept by position, so a long press on any page can flip every page between black and white and
 * report the new colour. Set images through the update methods before the pager asks for pages,
 * since instantiateItem dereferences them with !!.
 */
package com.yalantis.ucrop.adapters

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.viewpager.widget.PagerAdapter
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.alrefen.shared.image.BitmapSplitter
import com.yalantis.ucrop.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.lang.ref.WeakReference

class PreviewImagesPagerAdapter(
        private val onBackgroundColorChangedListener: (Int) -> Unit)
    : PagerAdapter() {

    private var bitmapToSlice: BitmapToSlice? = null
    private var extraBitmap: Bitmap? = null
    private var isBackgroundBlack = true
    private val viewSparseArray = SparseArray<SubsamplingScaleImageView>()

    override fun getCount(): Int {
        // For example, 4 squares plus an extra bitmap give 5 pages, and with neither set the count
        // is 0.
        return bitmapToSliceCount + bitmapExtraCount
    }

    private val bitmapExtraCount: Int
        get() = if (extraBitmap == null) 0 else 1

    private val bitmapToSliceCount: Int
        get() = bitmapToSlice?.squaresCount ?: 0

    /**
     * The first squaresCount positions show slices of the bitmap
     * (ViewType.SLICE), every other position shows the extra image
     * (ViewType.EXTRA).
     */
    private fun getViewType(position: Int): ViewType {
        val size = bitmapToSlice?.squaresCount ?: 0
        // With size 4, positions 0–3 are slices and 4 is the extra page. With no bitmapToSlice the
        // range 0..-1 is empty, so every position maps to EXTRA.
        val isSlice = position in 0..size - 1
        return if(isSlice) ViewType.SLICE else ViewType.EXTRA
    }

    fun updateImages(bitmapToSlice: BitmapToSlice, notify: Boolean = true) {
        // With notify false the count changes without telling the pager, so the caller must call
        // notifyDataSetChanged itself before the pager reads the count again.
        this.bitmapToSlice = bitmapToSlice
        if (notify) {
            notifyDataSetChanged()
        }
    }

    fun updateImages(bitmap: Bitmap, squaresCount: Int, notify: Boolean = true) {
        updateImages(BitmapToSlice(bitmap, squaresCount), notify)
    }

    fun updateExtraImage(extraBitmap: Bitmap, notify: Boolean = true) {
        this.extraBitmap = extraBitmap
        if (notify) {
            notifyDataSetChanged()
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    // Every page is rebuilt on notifyDataSetChanged, so new images replace the ones shown.
    override fun getItemPosition(obj: Any): Int = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = createImageView(container)
        val viewType = getViewType(position)
        val disposable = when (viewType) {
            PreviewImagesPagerAdapter.ViewType.SLICE -> {
                // The page position doubles as the index of the square to crop, which is why slice
                // positions must stay below squaresCount.
                BitmapSplitter.INSTANCE
                        .cropSquareAsync(bitmapToSlice!!.bitmap,
                                position, bitmapToSlice!!.squaresCount)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer{ bitmap -> imageView.setImage(ImageSource.bitmap(bitmap)) },
                                onSplitBitmapError(imageView))
            }
            PreviewImagesPagerAdapter.ViewType.EXTRA -> {
                // Single.just reads extraBitmap at once on the calling thread, so a null extra
                // image throws here rather than in the error consumer. The map then runs on the
                // main thread after observeOn.
                Single.just(extraBitmap!!)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(Function<Bitmap, ImageSource>{ bitmap -> ImageSource.bitmap(bitmap) })
                        .subscribe(Consumer{
                            imageView.setImage(it)
                        }, Consumer{ Timber.e(it) })
            }
        }
        container.addView(imageView)
        // The tag carries the subscription so destroyItem can cancel a crop still in progress for
        // this page.
        imageView.tag = ItemTag(position, disposable)
        // Only views currently instantiated are stored, which limits which views
        // controlBackgroundColor recolours.
        viewSparseArray.put(position, imageView)
        return imageView
    }

    private fun onSplitBitmapError(imageView: View): Consumer<Throwable> {
        // Held weakly so a late error callback does not keep the context alive; if it has been
        // collected, only the log entry is written.
        val contextWeakReference = WeakReference(imageView.context)
        return Consumer{ throwable ->
            Timber.e(throwable)
            val context = contextWeakReference.get()
            if (context != null) {
                Toast.makeText(context,
                        R.string.toast_error_message_generic,
                        Toast.LENGTH_SHORT).show()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createImageView(container: ViewGroup): SubsamplingScaleImageView {
        val imageView = SubsamplingScaleImageView(container.context)
        imageView.setMinimumDpi(1)
        imageView.setBackgroundColor(if (isBackgroundBlack) Color.BLACK else Color.WHITE)
        imageView.setOnLongClickListener {
            // The flag is shared by all pages. Views created later read it when they are built,
            // and the existing ones are repainted by controlBackgroundColor.
            isBackgroundBlack = !isBackgroundBlack
            controlBackgroundColor()
            onBackgroundColorChangedListener(if (isBackgroundBlack) Color.BLACK else Color.WHITE)
            // Returning true consumes the long press.
            true
        }
        imageView.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_UP -> {
                    // Posted rather than run inline, so the scale animation to 0 starts after the
                    // view has handled the ACTION_UP itself.
                    imageView.post(AnimateImageViewToCenterRunnable(imageView))
                }
            }
            // Returning false leaves the event to the view's own pan, zoom and long-click
            // handling.
            false
        }
        return imageView
    }

    private fun controlBackgroundColor() {
        for (i in 0 until viewSparseArray.size()) {
            viewSparseArray.valueAt(i).setBackgroundColor(if (isBackgroundBlack) Color.BLACK else Color.WHITE)
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        val tag = view.tag as ItemTag
        // Disposing stops a pending callback from setting an image on a view that has just been
        // removed.
        tag.disposable.dispose()
        viewSparseArray.remove(position)
        container.removeView(view)
    }

    private class ItemTag(val position: Int, val disposable: Disposable)

    internal class AnimateImageViewToCenterRunnable(imageView: SubsamplingScaleImageView)
        : Runnable {
        /**
         * Weak so a posted runnable does not keep a destroyed page alive; run does nothing once
         * the view is gone.
         */
        private val imageViewWeakReference: WeakReference<SubsamplingScaleImageView>

        init {
            this.imageViewWeakReference = WeakReference(imageView)
        }

        override fun run() {
            val imageView = imageViewWeakReference.get()
            if (imageView != null) {
                animateImageViewToCenter(imageView)
            }
        }

        private fun animateImageViewToCenter(imageView: SubsamplingScaleImageView) {
            imageView.animateScale(0f)?.withDuration(200)?.start()
        }
    }

    enum class ViewType {
        SLICE,
        EXTRA
    }

    /**
     * squaresCount sets both how many slice pages exist and the range of indices passed to the
     * cropper.
     */
    class BitmapToSlice(val bitmap: Bitmap, val squaresCount: Int)
}
