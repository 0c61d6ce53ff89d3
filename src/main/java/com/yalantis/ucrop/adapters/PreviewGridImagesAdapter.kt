/*
 * Shows a picture split into cells on a grid three cells wide, one cell per adapter position, and
 * marks which cells have been shared. updateBitmap sets the bitmap and its size in cells, and
 * startX shifts the picture across the three columns. onBindViewHolder maps each position to a
 * grid cell and picks a file saved for that picture cell, a slice cropped live from the bitmap, or
 * a placeholder. The saved and shared collections and the bypass flag all feed each bind, and
 * every change to them redraws the whole grid.
 */
package com.yalantis.ucrop.adapters

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.alrefen.shared.image.BitmapSplitter
import com.alrefen.shared.toolbar.ClampKt.clamp
import com.alrefen.shared.toolbar.PaletteKt.generatePalette
import com.alrefen.shared.toolbar.PaletteKt.getPrimarySwatch
import com.alrefen.shared.toolbar.ViewHolderKt.getViewHolderContext
import com.alrefen.shared.toolbar.DrawableKt.trySetColor
import com.squareup.picasso.Picasso
import com.yalantis.ucrop.R
import com.yalantis.ucrop.model.CoordinateInGrid
import com.yalantis.ucrop.model.CoordinateInImage
import com.yalantis.ucrop.model.getNumberOfPost
import com.yalantis.ucrop.model.isFirstCoordinateNotShared
import com.yalantis.ucrop.model.isSlice
import com.yalantis.ucrop.model.toCoordinateInImage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.ucrop_item_preview_grid.view.*
import timber.log.Timber
import java.io.File
import kotlin.properties.Delegates

class PreviewGridImagesAdapter : RecyclerView.Adapter<PreviewGridImagesAdapter.ImageViewHolder>() {
    /**
     * Column and row counts of the picture in cells, set only by updateBitmap; while yCount is 0
     * the grid has no items.
     */
    private var xCount = 0
    private var yCount = 0
    // Keeps the image's columns inside the three-column grid
    var startX: Int = 0
        set(value) {
            // The upper bound 2 - (xCount - 1) equals 3 - xCount, so a two-column picture can
            // start at grid column 0 or 1 and a three-column one only at 0; the grid redraws only
            // when the clamped value differs.
            val clampedNew = clamp(value, 0, 2 - (xCount - 1))
            if (field != clampedNew) {
                field = clampedNew
                notifyDataSetChanged()
            }
        }
    private var bitmap: Bitmap? = null
    private val _savedSlicesInImage = mutableMapOf<CoordinateInImage, File?>()
    /**
     * Returns the same map typed as read-only, not a copy, so callers see later additions.
     */
    val savedSlicesInImage
        get() = _savedSlicesInImage as Map<CoordinateInImage, File?>

    private val _sharedImagesInGrid = arrayListOf<CoordinateInGrid>()
    val sharedImagesInGrid
        get() = _sharedImagesInGrid as List<CoordinateInGrid>

    /**
     * Any assignment redraws the grid, even when the value does not change.
     */
    var hasBypassedShareOrder by Delegates.observable(false) { _, _, _ ->
        notifyDataSetChanged()
    }
    private var onClickListener: ((CoordinateInGrid, Boolean, Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        // The holder's listener forwards to whatever adapter listener is current at click time, so
        // setOnClickListener also works for holders created earlier.
        return ImageViewHolder(parent)
            .apply {
                setOnClickListener { coordinateInGrid, isSlice, number ->
                    onClickListener?.invoke(coordinateInGrid, isSlice, number)
                }
            }
    }

    /**
     * Each row holds three cells, so yCount rows give yCount * 3 positions.
     */
    override fun getItemCount(): Int = yCount * 3

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // Positions fill row by row: position 7 is column 1 of row 2.
        val coordinateInGrid = CoordinateInGrid(
            x = position % 3,
            y = position / 3,
            yMax = yCount
        )
        val isExported = coordinateInGrid in _sharedImagesInGrid
        // Once the share order is bypassed, no cell is drawn as the next one to share.
        val isSliceToShare = if (hasBypassedShareOrder) {
            false
        } else {
            isFirstCoordinateNotShared(_sharedImagesInGrid, coordinateInGrid)
        }
        // Cells outside the picture's columns get a placeholder; cells inside are converted to
        // picture coordinates, offset by startX.
        if (coordinateInGrid.isSlice(startX = startX, imageXCount = xCount)) {
            val coordinateInImage = coordinateInGrid.toCoordinateInImage(
                startXInGrid = startX,
                imageXCount = xCount
            )
            val file = _savedSlicesInImage[coordinateInImage]
            // A saved file is used when one exists; otherwise the slice is cropped from the bitmap
            // on each bind. bitmap is set before any item exists, because yCount stays 0 until
            // updateBitmap runs.
            if (file != null) {
                holder.bindWithFile(file, coordinateInGrid, isExported, isSliceToShare)
            } else {
                holder.bindWithDrawable(
                    bitmap!!.getSliceAt(coordinateInImage, holder.itemView.resources),
                    coordinateInGrid,
                    isExported,
                    isSliceToShare
                )
            }
        } else {
            holder.bindWithPlaceholder(coordinateInGrid, isExported, isSliceToShare)
        }
    }

    override fun onViewRecycled(holder: ImageViewHolder) {
        super.onViewRecycled(holder)
        // Ends the palette subscription so a late result cannot restyle a holder that now shows
        // another cell.
        holder.paletteDisposable?.dispose()
    }

    private fun Bitmap.getSliceAt(coordinate: CoordinateInImage, resources: Resources): Drawable {
        // A new BitmapDrawable wraps the cropped cell on every call.
        return BitmapSplitter.INSTANCE.cropGridCell(this, coordinate.x, coordinate.y, coordinate.xMax, coordinate.yMax)
            .let { BitmapDrawable(resources, it) }
    }

    /**
     * Sets the bitmap and counts together before one redraw, so binds never mix an old bitmap with
     * new counts.
     */
    fun updateBitmap(bitmap: Bitmap, xCount: Int, yCount: Int) {
        this.bitmap = bitmap
        this.xCount = xCount
        this.yCount = yCount
        this.notifyDataSetChanged()
    }

    fun setOnClickListener(onClickListener: ((CoordinateInGrid, Boolean, Int) -> Unit)?) {
        this.onClickListener = onClickListener
    }

    /**
     * Saved slices are keyed by picture coordinate, so their xMax must match the picture's column
     * count; a second file for the same coordinate replaces the first. Passing notify = false lets
     * a caller add several and redraw once.
     */
    fun addToSavedList(coordinate: CoordinateInImage, file: File, notify: Boolean = true) {
        assert(coordinate.xMax == xCount)
        _savedSlicesInImage[coordinate] = file
        if (notify) notifyDataSetChanged()
    }

    fun addToSharedList(coordinate: CoordinateInGrid, notify: Boolean = true) {
        // Shared cells are grid coordinates, three columns wide; the list is appended to, so
        // adding a coordinate twice stores it twice.
        assert(coordinate.xMax == 3)
        _sharedImagesInGrid += coordinate
        if (notify) notifyDataSetChanged()
    }

    class ImageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater
            .from(parent.context)
            .inflate(R.layout.ucrop_item_preview_grid, parent, false)
    ) {
        /**
         * Holds the palette subscription from the latest bindWithDrawable call; the adapter
         * disposes it on recycle.
         */
        var paletteDisposable: Disposable? = null
            private set

        /**
         * Each bind method sets this; the click listener reads it, so a click before any bind
         * would throw UninitializedPropertyAccessException.
         */
        private lateinit var coordinateInGrid: CoordinateInGrid

        private var isSlice = false

        private var number: Int = 0
        private var onClickListener: ((CoordinateInGrid, Boolean, Int) -> Unit)? = null

        init {
            // Reads coordinateInGrid, isSlice and number when the click happens, so it reports the
            // cell from the latest bind.
            itemView.setOnClickListener { onClickListener?.invoke(coordinateInGrid, isSlice, number) }
        }

        fun bindWithDrawable(
            drawable: Drawable? = null,
            coordinateInGrid: CoordinateInGrid,
            isExported: Boolean,
            isSliceToShare: Boolean
        ) {
            this.coordinateInGrid = coordinateInGrid
            // A missing drawable makes the cell a non-slice and shows black with the
            // share-another-photo text.
            isSlice = drawable != null
            number = coordinateInGrid.getNumberOfPost()

            if (drawable != null) {
                itemView.sliceImageView.setImageDrawable(drawable)
            } else {
                itemView.sliceImageView.setImageDrawable(ColorDrawable(Color.BLACK))
            }

            itemView.shareAnotherPhotoTextView.isVisible = drawable == null

            itemView.numberTextView.text = number.toString()
            if (drawable is BitmapDrawable) {
                val bitmap = drawable.bitmap
                // The palette is generated on the computation scheduler and applied on the main
                // thread.
                paletteDisposable =
                        generatePalette(bitmap)
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ palette ->
                                if (isSliceToShare) {
                                    // For the next cell to share, the number badge takes the
                                    // primary swatch colour.
                                    getPrimarySwatch(palette)?.let { swatch ->
                                        val drawable = ContextCompat.getDrawable(getViewHolderContext(this), R.drawable.bg_grid_number_selected)!!.mutate()
                                        trySetColor(drawable, swatch.rgb)
                                        itemView.numberTextView.background = drawable
                                    } ?: itemView.numberTextView.setBackgroundResource(R.drawable.bg_grid_number_selected)
                                } else {
                                    itemView.numberTextView.setBackgroundResource(R.drawable.bg_grid_number)
                                }
                            }, { error ->
                                Timber.e(error)
                                // A failed palette falls back to the same untinted backgrounds as
                                // the no-palette path.
                                if (isSliceToShare) {
                                    itemView.numberTextView.setBackgroundResource(R.drawable.bg_grid_number_selected)
                                } else {
                                    itemView.numberTextView.setBackgroundResource(R.drawable.bg_grid_number)
                                }
                            })
            } else {
                // Non-bitmap drawables and the black fallback skip the palette and set the badge
                // at once.
                if (isSliceToShare) {
                    itemView.numberTextView.setBackgroundResource(R.drawable.bg_grid_number_selected)
                } else {
                    itemView.numberTextView.setBackgroundResource(R.drawable.bg_grid_number)
                }
            }
            itemView.isExportedOverlayImageView.isVisible = isExported
        }

        fun bindWithFile(
            file: File? = null,
            coordinateInGrid: CoordinateInGrid,
            isExported: Boolean,
            isSliceToShare: Boolean
        ) {
            this.coordinateInGrid = coordinateInGrid
            // Mirrors bindWithDrawable, but the image comes from the saved file and the badge is
            // never tinted.
            isSlice = file != null
            number = coordinateInGrid.getNumberOfPost()
            if (file != null) {
                loadFileIntoImageView(file)
            } else {
                itemView.sliceImageView.setImageDrawable(ColorDrawable(Color.BLACK))
            }

            itemView.shareAnotherPhotoTextView.isVisible = file == null

            itemView.numberTextView.text = number.toString()
            if (isSliceToShare) {
                itemView.numberTextView.setBackgroundResource(R.drawable.bg_grid_number_selected)
            } else {
                itemView.numberTextView.setBackgroundResource(R.drawable.bg_grid_number)
            }
            itemView.isExportedOverlayImageView.isVisible = isExported
        }

        fun bindWithPlaceholder(
            coordinateInGrid: CoordinateInGrid,
            isExported: Boolean,
            isSliceToShare: Boolean
        ) {
            this.coordinateInGrid = coordinateInGrid
            // Placeholder cells are never slices, so clicks report false and the share text is
            // always shown.
            isSlice = false
            number = coordinateInGrid.getNumberOfPost()

            itemView.sliceImageView.setImageDrawable(ColorDrawable(Color.BLACK))

            itemView.shareAnotherPhotoTextView.isVisible = true

            itemView.numberTextView.text = number.toString()
            if (isSliceToShare) {
                itemView.numberTextView.setBackgroundResource(R.drawable.bg_grid_number_selected)
            } else {
                itemView.numberTextView.setBackgroundResource(R.drawable.bg_grid_number)
            }
            itemView.isExportedOverlayImageView.isVisible = isExported
        }

        private fun loadFileIntoImageView(slice: File) {
            // Width is 0 until the view has been laid out, and a resize to 0 pixels cannot be
            // used.
            val imageSizeInPixels = itemView.sliceImageView.width
            if (imageSizeInPixels == 0) {
                // Captures the bound cell's number so the deferred load can check the holder was
                // not rebound to another cell.
                val boundNumber = number
                itemView.sliceImageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val actualImageSizeInPixels = itemView.sliceImageView.width
                        if (actualImageSizeInPixels > 0) {
                            // The slice is loaded as a square whose side is the view's width and
                            // is center-cropped to fill it, unless the holder was bound again to
                            // a cell without a file or to another cell.
                            if (isSlice && number == boundNumber) Picasso.get().load(slice).resize(actualImageSizeInPixels, actualImageSizeInPixels).centerCrop().noFade().into(itemView.sliceImageView)
                            // Removed once a real width is seen, so the load runs at most once per
                            // call.
                            itemView.sliceImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    }
                })
            } else {
                // Already laid out: the slice is resized to a square of the view's width and
                // center-cropped.
                Picasso.get().load(slice).resize(imageSizeInPixels, imageSizeInPixels).centerCrop().noFade().into(itemView.sliceImageView)
            }
        }

        fun setOnClickListener(onClickListener: ((CoordinateInGrid, Boolean, Int) -> Unit)?) {
            this.onClickListener = onClickListener
        }

        fun unbind() {
            // Disposes the palette subscription, as onViewRecycled does.
            paletteDisposable?.dispose()
        }
    }
}
