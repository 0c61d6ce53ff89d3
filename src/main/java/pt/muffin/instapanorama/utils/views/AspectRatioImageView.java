/*
 * Image view whose measured size keeps a width-to-height ratio, 1 (square) by default. The ratio
 * comes from the ratio XML attribute, read by the two attribute-taking constructors, or from
 * setRatio, which triggers a new layout pass. onMeasure lets the superclass measure first, then
 * derives one side from the other.
 */
package pt.muffin.instapanorama.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;

import pt.muffin.instapanorama.R;

public final class AspectRatioImageView extends AppCompatImageView {

  /**
   * Width divided by height; 2.0 makes the view twice as wide as tall.
   */
  private double ratio = 1;

  public final double getRatio() {
    return ratio;
  }

  public final void setRatio(double ratio) {
    // Setting the same value skips the layout pass and redraw.
    if (this.ratio != ratio) {
      this.ratio = ratio;
      requestLayout();
      invalidate();
    }
  }

  public AspectRatioImageView(Context context) {
    super(context);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    super(context, attrs);

    readAttributes(context, attrs);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    readAttributesWithDefStyle(context, attrs, defStyleAttr);
  }

  private final void readAttributes(Context context, AttributeSet attrs) {
    int[] ints = R.styleable.AspectRatioImageView;

    // No default style attribute or resource, so only XML and theme values apply.
    final TypedArray attributes =
      context.obtainStyledAttributes(attrs, ints, 0, 0);

    // Without the attribute the current ratio of 1 is kept.
    if (attributes.hasValue(R.styleable.AspectRatioImageView_ratio)) {
      setRatio(attributes.getFloat(R.styleable.AspectRatioImageView_ratio, 1.0F));
    }

    // A TypedArray must be recycled once read, because the framework reuses it.
    attributes.recycle();
  }

  private final void readAttributesWithDefStyle(Context context, AttributeSet attrs, int defStyleAttr) {
    int[] ints = R.styleable.AspectRatioImageView;

    final TypedArray attributes =
      context.obtainStyledAttributes(attrs, ints, defStyleAttr, 0);

    if (attributes.hasValue(R.styleable.AspectRatioImageView_ratio)) {
      setRatio(attributes.getFloat(R.styleable.AspectRatioImageView_ratio, 1.0F));
    }

    attributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int width = getMeasuredWidth();
    int height = getMeasuredHeight();

    // Derive the other dimension from the width when known, else from the height.
    if (width != 0 || height != 0) {
      // Width 300 with ratio 1.5 gives height 200; with width 0 and height 200, width becomes 300.
      // The int cast truncates, so 100 / 1.5 gives 66.
      if (width > 0)
        height = (int) (width / ratio);
      else
        width = (int) (height * ratio);

      // The derived side is set as computed, without checking the parent's measure spec.
      setMeasuredDimension(width, height);
    }
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

  public static final AspectRatioImageView.Companion companion = new AspectRatioImageView.Companion((DefaultConstructorMarker)null);
}
