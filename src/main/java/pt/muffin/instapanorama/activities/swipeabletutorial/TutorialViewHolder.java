package pt.muffin.instapanorama.activities.swipeabletutorial;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.util.collections.k;
import app.util.collections.l;
import c.p;

import com.alrefen.shared.image.click.ViewClickKt;
import com.alrefen.shared.toolbar.ViewKt;
import com.alrefen.shared.views.AutoResizeTextView;

import pt.muffin.instapanorama.R;
import pt.muffin.instapanorama.res.ViewIds;

public final class TutorialViewHolder extends RecyclerView.ViewHolder {

	public static final c.e.a.a_2 getOnClick(TutorialViewHolder holder) {
		return holder.onClick;
	}

	private final c.e.a.a_2<p> onClick;

	public TutorialViewHolder(final ViewGroup parent,
	                          final c.e.a.a_2<p> onClickListener) {
		super(ViewKt.inflate(parent, R.layout.view_swipeable_tutorial));
		k.b(parent, "parent");
		k.b(onClickListener, "onClickListener");
		this.onClick = onClickListener;
		/*
		 Clicking the image card invokes the click listener handed to the adapter
		 */
		CardView imageCardView = itemView.findViewById(ViewIds.imageCardView);
		// Only the image card triggers the callback, and taps on the text do nothing. The handler
		// is set once per holder and is kept across rebinds.
		ViewClickKt.setClickHandler(imageCardView, new OnItemClick());

	}

	private final class OnItemClick extends l implements c.e.a.b_2<View, p> {
		OnItemClick() {
			super(1);
		}

		@Override
		public p invoke(View view) {
			invokeClick(view);
			return p.a;
		}

		public final void invokeClick(final View it) {
			k.b(it, "it");
			// The callback is read from the holder at click time through the static accessor, so a
			// holder fires whatever callback it was constructed with.
			getOnClick(TutorialViewHolder.this).invoke();
		}
	}

	/**
	 * Binds page information (text and image) to respective views.
	 */
	public final void bind(int image, int text) {
		final ImageView imageView = itemView.findViewById(ViewIds.imageView);
		imageView.setImageResource(image);
		final AutoResizeTextView textView = itemView.findViewById(ViewIds.text);
		textView.setText(text);
	}
}
