/*
 * Feeds tutorial pages to ViewPager2 as a RecyclerView adapter. Image and text resource ids are
 * paired by index, and every holder gets the same no-argument click callback.
 */
package pt.muffin.instapanorama.activities.swipeabletutorial;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.List;

public final class TutorialPagerAdapter extends RecyclerView.Adapter<TutorialViewHolder> {

	private final List<Integer> images;

	private final List<Integer> texts;

	private final Function0<Unit> onClick;

	public TutorialPagerAdapter(final List<Integer> imagesList,
	                            final List<Integer> textList,
	                            final Function0<Unit> onClickListener) {
		super();
		Intrinsics.checkParameterIsNotNull(imagesList, "imagesList");
		Intrinsics.checkParameterIsNotNull(textList, "textList");
		Intrinsics.checkParameterIsNotNull(onClickListener, "onClickListener");
		this.images = imagesList;
		this.texts = textList;
		this.onClick = onClickListener;
	}

	@Override
	public void onBindViewHolder(TutorialViewHolder holder, int i) {
		bindHolder(holder, i);
	}

	@Override
	public TutorialViewHolder onCreateViewHolder(ViewGroup group, int i) {
		return createHolder(group, i);
	}

	/**
	 * The view type is ignored: every page uses the same holder and layout.
	 */
	public TutorialViewHolder createHolder(final ViewGroup viewGroup, int i) {
		Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
		return new TutorialViewHolder(viewGroup, onClick);
	}

	@Override
	public int getItemCount() {
		// Using min keeps bindHolder from reading past the shorter list. For example, four images
		// and three texts give three pages.
		return Math.min(images.size(), texts.size());
	}

	/**
	 * RecyclerView passes i in 0..getItemCount()-1, so both get calls stay in range.
	 */
	public void bindHolder(final TutorialViewHolder tutorialViewHolder, int i) {
		Intrinsics.checkParameterIsNotNull(tutorialViewHolder, "holder");
		final int image = images.get(i);
		final int text = texts.get(i);
		tutorialViewHolder.bind(image, text);
	}
}
