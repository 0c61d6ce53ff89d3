/*
 * Backs a RecyclerView picker whose first row is a blur option, followed by one row per color
 * item. Positions map to data by an offset of one: position 0 is blur and position p is
 * colorItems[p - 1], so the count is one more than the color list. A single selectedPosition marks
 * the highlighted row. Clicks, selectBlur and selectColor all move it through setSelectedPosition,
 * which redraws every row, and they can then report to the optional SelectionListener. setColors
 * replaces the list but leaves the selection untouched.
 */
package pt.muffin.instapanorama.colorpicker

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import pt.muffin.instapanorama.R

class ColorPickerAdapter(private var listener: SelectionListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val colorItems = mutableListOf<ColorItem>()
    /**
     * Adapter position of the highlighted row, so 1 means the first color, not blur.
     */
    private var selectedPosition = 1

    init {
        colorItems.add(ColorItem(Color.WHITE, "W"))
        colorItems.add(ColorItem(Color.BLACK, "B"))

        // Starts with the first color (white) highlighted rather than blur.
        setSelectedPosition(1)
    }

    companion object {
        /**
         * These are view-type codes, not positions: blur's view type is 1, while the blur row sits
         * at position 0.
         */
        const val BLUR_ITEM = 1
        const val NEUTRAL_COLOR_ITEM = 0
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Rebinds every row so that both the old and the new selection markers update.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            NEUTRAL_COLOR_ITEM -> {
                ColorViewHolder(parent).apply {
                    setOnColorClickListener(object : OnColorClickListener {
                        // position comes from the holder's adapterPosition, so it already includes
                        // the blur offset.
                        override fun onColorClick(color: Int, position: Int) {
                            setSelectedPosition(position)
                            listener?.onColorSelected(color)
                        }
                    })
                }
            }

            BLUR_ITEM -> BlurViewHolder(parent, View.OnClickListener {
                // Blur always occupies position 0, so it is selected by position here.
                setSelectedPosition(0)
                listener?.onBlurClick()
            })

            else -> throw IllegalStateException("Invalid viewType")
        }
    }

    override fun getItemCount(): Int {
        // The extra slot is the blur row, so with the two default colors this returns 3.
        return colorItems.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ColorViewHolder -> {
                // Selection is compared in adapter positions, so position 2 shows colorItems[1]
                // and is highlighted when selectedPosition is 2.
                val item = getColorItem(position)
                holder.bind(item.color, item.name, selectedPosition == position)
            }

            is BlurViewHolder -> {
                holder.bind(selectedPosition == position)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (isBlurPosition(position)) BLUR_ITEM else NEUTRAL_COLOR_ITEM
    }

    private fun isBlurPosition(position: Int): Boolean {
        return position == 0
    }

    // Position 0 is the blur item, so colors start at position 1
    private fun getColorItem(position: Int): ColorItem {
        return colorItems[position - 1]
    }

    class ColorViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_item_square_color, parent, false)) {

        /**
         * Each access runs findViewById again, because these getters do not cache the views.
         */
        private val colorImage: ImageView get() = itemView.findViewById(R.id.colorImageView)
        private val selectorImage: ImageView get() = itemView.findViewById(R.id.selectorImageView)
        private val textTextView: TextView get() = itemView.findViewById(R.id.textTextView)

        private var clickListener: OnColorClickListener? = null

        /**
         * Color from the last bind, which is passed on click so the listener gets this row's
         * current color.
         */
        private var selectedColor: Int = Color.WHITE

        init {
            // The selector stays hidden until bind marks the row as selected.
            selectorImage.visibility = View.INVISIBLE
            itemView.setOnClickListener {
                clickListener?.onColorClick(getColor(), adapterPosition)
            }
        }

        fun getColor(): Int = selectedColor

        fun bind(color: Int, text: String, selected: Boolean) {
            selectedColor = color

            val backgroundDrawable = ContextCompat.getDrawable(colorImage.context, R.drawable.shape_circle_color) as GradientDrawable
            backgroundDrawable.setColor(color)

            colorImage.setImageDrawable(backgroundDrawable)
            textTextView.text = text

            setSelected(selected)
        }

        fun setSelected(selected: Boolean) {
            selectorImage.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }

        fun setOnColorClickListener(onColorClickListener: OnColorClickListener) {
            clickListener = onColorClickListener
        }
    }

    class BlurViewHolder(parent: ViewGroup, onClickListener: View.OnClickListener) :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_item_square_color, parent, false)) {

        private val colorImage: ImageView get() = itemView.findViewById(R.id.colorImageView)
        private val selectorImage: ImageView get() = itemView.findViewById(R.id.selectorImageView)
        private val textTextView: TextView get() = itemView.findViewById(R.id.textTextView)

        init {
            selectorImage.visibility = View.INVISIBLE
            itemView.setOnClickListener(onClickListener)

            // The blur icon is set only once, here, and bind updates only the label and the
            // selector.
            colorImage.setImageDrawable(ContextCompat.getDrawable(colorImage.context, R.drawable.ic_blur_black_24dp))
        }

        fun bind(selected: Boolean) {
            textTextView.setText(R.string.blur)

            setSelectorVisible(selected)
        }

        fun setSelectorVisible(visible: Boolean) {
            selectorImage.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    fun setColors(colors: List<ColorItem>) {
        // Selection is kept as a position, so after a swap the same position may highlight a
        // different color.
        colorItems.clear()
        colorItems.addAll(colors)

        notifyDataSetChanged()
    }

    fun selectBlur(notify: Boolean = true) {
        setSelectedPosition(0)

        // With notify false only the highlight moves, and the listener is not told.
        if (notify) listener?.onBlurClick()
    }

    fun selectColor(color: Int, notify: Boolean) {
        // Matches by color value alone, and the first matching entry wins.
        val index = colorItems.indexOfFirst { color == it.color }
        if (index != -1) {
            if (notify) {
                listener?.onColorSelected(color)
            }

            // Shifts the index past the blur row, so index 0 (white) becomes position 1.
            setSelectedPosition(1 + index)
        } else {
            // An unknown color falls back to highlighting the first color row, and the listener is
            // not told.
            setSelectedPosition(1)
        }
    }

    class ColorItem(val color: Int, val name: String)

    interface OnColorClickListener {
        fun onColorClick(color: Int, position: Int)
    }

    interface SelectionListener {
        fun onColorSelected(color: Int)
        fun onBlurClick()
    }
}
