/*
 * Inflates one tutorial page and routes taps on its image card to the adapter's callback. The path
 * runs from the card click handler through OnItemClick.invoke and invokeClick to the stored
 * Function0, which the activity supplies as its next-page action. bind sets a page's image and
 * text ids on each rebind.
 */
package pt.muffin.instapanorama.activities.swipeabletutorial;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import com.alrefen.shared.image.click.ViewClickKt;
import com.alrefen.shared.toolbar.ViewKt;
import com.alrefen.shared.views.AutoResizeTextView;

import pt.muffin.instapanorama.R;

public final class TutorialViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Static accessor that the inner click class uses to reach the private callback.
	 */
	public static final Function0 getOnClick(TutorialViewHolder holder) {
		return holder.onClick;
	}

	private final Function0<Unit> onClick;

	public TutorialViewHolder(final ViewGroup parent,
	                          final Function0<Unit> onClickListener) {
		// The super call has to come first, so the layout is inflated before the parameter checks
		// below run.
		super(ViewKt.inflate(parent, R.layout.view_swipeable_tutorial));
		Intrinsics.checkParameterIsNotNull(parent, "parent");
		Intrinsics.checkParameterIsNotNull(onClickListener, "onClickListener");
		this.onClick = onClickListener;
		/*
		 Clicking the image card invokes the click listener handed to the adapter
		 */
		CardView imageCardView = itemView.findViewById(R.id.imageCardView);
		// Only the image card is wired, so taps elsewhere on the page do nothing here.
		ViewClickKt.setClickHandler(imageCardView, new OnItemClick());

	}

	private final class OnItemClick extends Lambda<Unit> implements Function1<View, Unit> {
		OnItemClick() {
			// super(1) passes the function's arity: invoke takes a single View.
			super(1);
		}

		@Override
		public Unit invoke(View view) {
			invokeClick(view);
			return Unit.INSTANCE;
		}

		public final void invokeClick(final View it) {
			Intrinsics.checkParameterIsNotNull(it, "it");
			getOnClick(TutorialViewHolder.this).invoke();
		}
	}

	/**
	 * Binds page information (text and image) to respective views.
	 */
	public final void bind(int image, int text) {
		// The views are looked up again on every bind rather than stored in the holder.
		final ImageView imageView = itemView.findViewById(R.id.imageView);
		imageView.setImageResource(image);
		final AutoResizeTextView textView = itemView.findViewById(R.id.text);
		textView.setText(text);
	}
}
