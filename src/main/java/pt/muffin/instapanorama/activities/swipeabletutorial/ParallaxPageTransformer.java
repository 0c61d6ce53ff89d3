package pt.muffin.instapanorama.activities.swipeabletutorial;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.cardview.widget.CardView;
import androidx.viewpager2.widget.ViewPager2;

import kotlin.jvm.internal.Intrinsics;

import com.alrefen.shared.views.AutoResizeTextView;

import pt.muffin.instapanorama.R;


/**
 * "Parallax" effect:
 * It moves the image and text views based on the position of the page
 * and the interpolator to control the speed in which things move.
 */
final class ParallaxPageTransformer implements ViewPager2.PageTransformer {

	final DecelerateInterpolator interpolator;

	@Override
	public final void transformPage(View page, float position) {
		Intrinsics.checkParameterIsNotNull(page, "page");
		AutoResizeTextView textView = page.findViewById(R.id.text);
		textView.setTranslationX(interpolator.getInterpolation(position) * page.getWidth() / 4);

		final CardView imageCardView = page.findViewById(R.id.imageCardView);
		imageCardView.setTranslationX(-(position * page.getWidth()));
	}

	ParallaxPageTransformer(final DecelerateInterpolator interpolator) {
		this.interpolator = interpolator;
	}
}
