/*
 * Holds the tutorial's image, text and background-color resource lists and builds one crossfade
 * drawable for each adjacent pair of colors. updatePage takes a scroll position and offset, sets
 * that page's crossfade progress, and pushes the drawable into a BehaviorRelay.
 * getBackgroundChanges exposes the relay, so a new subscriber gets the latest drawable at once.
 */
package pt.muffin.instapanorama.activities.swipeabletutorial;

import io.reactivex.Observable;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import com.alrefen.shared.IPApp;
import com.jakewharton.rxrelay2.BehaviorRelay;
import com.alrefen.shared.image.CrossfadeDrawable;
import com.alrefen.shared.activity.BaseViewModel;

import java.util.ArrayList;
import java.util.List;

import pt.muffin.instapanorama.R;

public final class SwipeableTutorialViewModel extends BaseViewModel {

	private final List<CrossfadeDrawable> pages;

	private final BehaviorRelay<CrossfadeDrawable> currentPage;

	/**
	 * The pages are built at construction, so application resources must already be reachable when
	 * the view model is created.
	 */
	public SwipeableTutorialViewModel() {
		this.pages = createPages(getColorResIds());
		this.currentPage = BehaviorRelay.create();
	}

	/**
	 * Each call builds a new list. The image order defines page order and must line up with the
	 * text list.
	 */
	public final List<Integer> getImageResIds() {
		return CollectionsKt.listOf(R.drawable.tutorial_0, R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3);
	}

	public final List<Integer> getTextResIds() {
		return CollectionsKt.listOf(R.string.swipeabletutorial_text_page_0,
				R.string.swipeabletutorial_text_page_1,
				R.string.swipeabletutorial_text_page_2,
				R.string.swipeabletutorial_text_page_3);
	}

	private List<Integer> getColorResIds() {
		return CollectionsKt.listOf(R.color.ig_color_0, R.color.ig_color_6, R.color.ig_color_3, R.color.ig_color_8);
	}

	public final Observable<? extends Drawable> getBackgroundChanges() {
		return currentPage;
	}

	private Resources appResources() {
		final Resources resources = IPApp.Companion.getApplicationContext().getResources();
		Intrinsics.checkExpressionValueIsNotNull(resources, "IPApp.applicationContext.resources");
		return resources;
	}

	/**
	 * Four colors give three crossfades (0→1, 1→2, 2→3). Position 3, the last page, therefore
	 * emits nothing, and the background stays at the last emitted drawable, fully faded to the
	 * final color. Example: position 1 with offset 0.25 sets the second crossfade to a quarter of
	 * the way from its start color to its end color.
	 */
	public final void updatePage(int position, float positionOffset) {
		if (position < pages.size()) {
			final CrossfadeDrawable crossfade = pages.get(position);
			crossfade.setProgress(positionOffset);
			currentPage.accept(crossfade);
		}
	}

	/**
	 * The loop stops at size - 1 because each entry also reads the next color. An empty or
	 * one-color list yields no crossfades, since n is -1 or 0.
	 */
	private List<CrossfadeDrawable> createPages(List<Integer> colors){
		final List<CrossfadeDrawable> crossfades = new ArrayList<CrossfadeDrawable>();
		for (int i = 0, n = colors.size() - 1; i < n; i++) {
			final CrossfadeDrawable crossfade = new CrossfadeDrawable();
			final int fromColor = appResources().getColor(colors.get(i));
			final int toColor = appResources().getColor(colors.get(i + 1));
			crossfades.add(applyColors(crossfade, fromColor, toColor));
		}
		return crossfades;
	}

	private CrossfadeDrawable applyColors(final CrossfadeDrawable crossfade,
	                                      final int fromColor,
	                                      final int toColor) {
		crossfade.setStartDrawable(new ColorDrawable(fromColor));
		crossfade.setEndDrawable(new ColorDrawable(toColor));
		return crossfade;
	}

}
