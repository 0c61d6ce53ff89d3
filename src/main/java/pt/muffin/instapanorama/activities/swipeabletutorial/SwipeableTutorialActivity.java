/*
 * Runs a paged tutorial. A ViewPager2 shows the view model's image and text pages with a parallax
 * transformer, a page indicator, and Skip and Next buttons. PageChangeListener carries scroll data
 * along two paths. Raw position and offset go to the view model, which emits a crossfade drawable
 * that applyBackground sets behind the pager. The rounded scroll position goes to a relay that
 * switches the buttons to their finish state on the last page. Click and background subscriptions
 * go to autoDispose, and the listener's own subscription is cleared in onDestroy.
 */
package pt.muffin.instapanorama.activities.swipeabletutorial;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import com.alrefen.shared.image.click.ViewClicksKt;
import com.alrefen.shared.toolbar.DisposableKt;
import com.alrefen.shared.activity.BaseViewModelActivity;
import com.jakewharton.rxrelay2.BehaviorRelay;
import com.rd.PageIndicatorView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

import pt.muffin.instapanorama.R;

/**
 * Tutorial pages shown in a view pager.
 * For each image it will be created a new CrossFade (depending in the current position) between two colors,
 * so it can be obtained a different background color in the transition for every page.
 */
public final class SwipeableTutorialActivity extends BaseViewModelActivity<SwipeableTutorialViewModel> {

	public static final SwipeableTutorialActivity.Companion Companion = new SwipeableTutorialActivity.Companion(null);

	private final Class<SwipeableTutorialViewModel> viewModelClass = SwipeableTutorialViewModel.class;

	@Override
	protected Class<SwipeableTutorialViewModel> getViewModelClass() {
		return viewModelClass;
	}

	private final int layoutId;

	@Override
	protected int getContentLayoutId() {
		return layoutId;
	}

	/**
	 * The listener is an inner class, so it is built here with this activity as its outer
	 * instance. It must exist before setupViews registers it.
	 */
	public SwipeableTutorialActivity() {
		this.layoutId = R.layout.activity_swipeable_tutorial;
		this.pageChangeListener = new PageChangeListener();
	}

	/**
	 * Static accessors let the inner listener reach the activity's view model and last-page check.
	 */
	public static final SwipeableTutorialViewModel viewModelOf(SwipeableTutorialActivity activity) {
		return activity.getViewModel();
	}

	public static final boolean isLastPosition(SwipeableTutorialActivity activity, int position) {
		return activity.isLastPage(position);
	}

	@Override
	protected void setupViews() {
		final ViewPager2 pager = (ViewPager2) findCachedViewById(R.id.viewPager);
		// The adapter must be set before anything calls isLastPage, because isLastPage throws when
		// the pager has no adapter.
		pager.setAdapter(new TutorialPagerAdapter(
				getViewModel().getImageResIds(),
				getViewModel().getTextResIds(),
				new NextPageAction()
		));
		pager.registerOnPageChangeCallback(pageChangeListener);

		final DecelerateInterpolator interpolator = new DecelerateInterpolator();
		pager.setPageTransformer(new ParallaxPageTransformer(interpolator));

		PageIndicatorView pageIndicator = (PageIndicatorView) findCachedViewById(R.id.pageIndicator);
		// The indicator count uses only the image list, while the adapter shows min(images, texts)
		// pages. The two agree only while both lists have the same length, four here.
		pageIndicator.setCount(getViewModel().getImageResIds().size());

		Button skipButton = (Button) findCachedViewById(R.id.skipButton);

		Disposable clickSkip = ViewClicksKt.clicks$default(skipButton, null, 1, null).subscribe(skip -> finish());
		autoDispose(clickSkip);

		Button nextButton = (Button) findCachedViewById(R.id.nextButton);

		// Next works like a tap on the image card. With four pages, index 3 finishes the activity,
		// and any lower index moves forward one page.
		Disposable clickNext = ViewClicksKt.clicks$default(nextButton, null, 1, null).subscribe(next -> {
			if (isLastPage(pager.getCurrentItem())) {
				finish();
			} else {
				pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		});
		autoDispose(clickNext);

		// Each crossfade the view model emits becomes the background. The emitted drawable is the
		// same object whose progress was just changed.
		Disposable changeBackground = getViewModel().getBackgroundChanges()
				.subscribe(this::applyBackground);
		autoDispose(changeBackground);
	}

	/**
	 * Advances to the next page, or finishes on the last one.
	 */
	private final class NextPageAction extends Lambda<Unit> implements Function0<Unit> {
		/**
		 * super(0) passes the function's arity: invoke takes no arguments.
		 */
		NextPageAction() {
			super(0);
		}

		@Override
		public Unit invoke() {
			advance();
			return Unit.INSTANCE;
		}

		private void advance() {
			final ViewPager2 viewPager = (ViewPager2) findCachedViewById(R.id.viewPager);
			if (isLastPage(viewPager.getCurrentItem())) {
				finish();
			} else {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			}
		}
	}

	/**
	 * The relay subscription is cleared and the callback is unregistered before super.onDestroy,
	 * so no scroll event reaches the button or indicator views after this point.
	 */
	@Override
	protected void onDestroy() {
		pageChangeListener.dispose();
		final ViewPager2 viewPager = (ViewPager2) findCachedViewById(R.id.viewPager);
		viewPager.unregisterOnPageChangeCallback(pageChangeListener);
		super.onDestroy();
	}

	private final PageChangeListener pageChangeListener;

	/**
	 * Symplified page change listener.
	 * onScrolled it is used to update the page indicator and calculate backgrounds progress and also to notify the view to handle button state.
	 */
	private final class PageChangeListener extends ViewPager2.OnPageChangeCallback {

		/**
		 * Holds the latest rounded page. Because of distinctUntilChanged, updateNavigation runs
		 * only when that rounded value changes, not on every scroll frame.
		 */
		private final BehaviorRelay<Integer> pageRelay;

		private final CompositeDisposable disposables = new CompositeDisposable();

		PageChangeListener() {
			this.pageRelay = BehaviorRelay.create();
			Disposable currentPage = pageRelay.distinctUntilChanged().subscribe(this::updateNavigation);
			DisposableKt.addTo(currentPage, disposables);
		}

		/**
		 * Called repeatedly during a drag or animation. position is the page on the left and
		 * positionOffset is its 0..1 fraction toward the next page.
		 */
		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			// The view model receives the unrounded values so the background fades smoothly
			// between the two page colors.
			viewModelOf(SwipeableTutorialActivity.this).updatePage(position, positionOffset);
			PageIndicatorView pageIndicator = (PageIndicatorView) findCachedViewById(R.id.pageIndicator);
			pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);

			// the rounded scroll position is reported as the current page
			pageRelay.accept(MathKt.roundToInt(position + positionOffset));
		}

		@Override
		public void onPageSelected(final int position) {
			super.onPageSelected(position);
			PageIndicatorView pageIndicator = (PageIndicatorView) findCachedViewById(R.id.pageIndicator);
			pageIndicator.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(final int state) {
			super.onPageScrollStateChanged(state);
			PageIndicatorView pageIndicator = (PageIndicatorView) findCachedViewById(R.id.pageIndicator);
			pageIndicator.onPageScrollStateChanged(state);
		}

		void dispose() {
			disposables.clear();
		}

		/**
		 * On the last index, Skip becomes INVISIBLE, which keeps its layout space so the buttons
		 * do not shift, and Next shows the finish text. Any other index restores both.
		 */
		private void updateNavigation(int position) {
			if (isLastPosition(SwipeableTutorialActivity.this, position)) {
				Button skipButton = (Button) findCachedViewById(R.id.skipButton);
				skipButton.setVisibility(View.INVISIBLE);
				((Button) findCachedViewById(R.id.nextButton)).setText(R.string.swipeabletutorial_button_finish);
			} else {
				Button skipButton = (Button) findCachedViewById(R.id.skipButton);
				skipButton.setVisibility(View.VISIBLE);
				((Button) findCachedViewById(R.id.nextButton)).setText(R.string.swipeabletutorial_button_next);
			}
		}

	}

	/**
	 * 'CrossfadeDrawable'
	 * Applies the crossfade 'drawables' from current page to next one.
	 */
	private void applyBackground(Drawable drawable) {
		final ImageView backgroundImageView = (ImageView) findCachedViewById(R.id.backgroundImageView);
		backgroundImageView.setBackground(drawable);
	}

	/**
	 * With four pages the last index is 3. With zero pages the count minus one is -1, so no
	 * position matches.
	 */
	private boolean isLastPage(int position) {
		final ViewPager2 viewPager = (ViewPager2) findCachedViewById(R.id.viewPager);
		final RecyclerView.Adapter adapter = viewPager.getAdapter();
		if (adapter == null) Intrinsics.throwNpe();
		return position == adapter.getItemCount() - 1;
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * Builds an explicit intent for this activity and adds no extras.
		 */
		public static Intent createIntent(final Context context) {
			return new Intent(context, SwipeableTutorialActivity.class);
		}
	}

	private HashMap viewCache;

	/**
	 * Same lookup-and-store cache as elsewhere. A null result is stored but treated as a miss, so
	 * an absent id is looked up again on every call.
	 */
	@Override
	public View findCachedViewById(int resId) {
		if (viewCache == null) {
			viewCache = new HashMap();
		}
		View view = (View) viewCache.get(resId);
		if (view == null) {
			view = findViewById(resId);
			viewCache.put(resId, view);
		}
		return view;
	}
}
