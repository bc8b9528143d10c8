package com.ValviRio.SaifNabil;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager which adjusts the number of columns according to the actual width of its
 * RecyclerView once it has been laid out.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef =
			new WeakReference<RecyclerView>(null);

	/**
	 * Has no initializer because the superclass constructor sets it through setSpanCount. An
	 * initializer would run afterwards and overwrite that value.
	 */
	protected int spanCount;

	/**
	 * The span count given at construction, from which every adapted count is computed.
	 */
	protected final int baseSpanCount;

	public ColumnGridLayoutManager(Context context, int baseSpanCount) {
		super(context, baseSpanCount);
		this.baseSpanCount = baseSpanCount;
	}

	protected final int computeSpanCount(int baseSpanCount) {
		int result = baseSpanCount;
		RecyclerView rv = recyclerViewRef.get();
		if (rv != null) { // check for a valid weak reference
			// A width of 0 means the view is not laid out yet. The listener recomputes once after
			// layout, then removes itself.
			if (rv.getWidth() == 0) { // if the RecyclerView is not laid out yet
				rv.getViewTreeObserver().addOnGlobalLayoutListener(
						new SpanCountUpdater(rv));
			} else { // the RecyclerView is laid out; compute the best span count
				Context context = rv.getContext();
				if (LayoutSettings.isAdaptiveColumns(context)) {
					// Example: reference width 1200 and base 3 give a desired width of 400. A
					// 1700-pixel view tries 3 (diff 166), then 4 (diff 25), then 5 (diff 60,
					// rising), so 4 columns are used.
					int desiredColumnWidth = LayoutSettings.getReferenceWidth(context) / baseSpanCount;
					int minDiff = Integer.MAX_VALUE;
					int newSpanCount = baseSpanCount;
					// Try baseSpanCount+0, +1, +2, ... +8 until the diff starts to
					// increase.
					int lastDiff = Integer.MAX_VALUE;
					// The loop stops as soon as the diff rises. An equal diff keeps searching.
					for (int i = 0; i < 9; i++) {
						int candidateSpanCount = baseSpanCount + i;
						int candidateDiff = Math.abs(rv.getWidth() / candidateSpanCount -
								desiredColumnWidth);
						if (candidateDiff < minDiff) {
							minDiff = candidateDiff;
							newSpanCount = candidateSpanCount;
						} else if (candidateDiff > lastDiff) {
							break;
						}
						lastDiff = candidateDiff;
					}
					result = newSpanCount;
				}
			}
		}
		return result;
	}

	@Override
	public void onAttachedToWindow(RecyclerView rv) {
		super.onAttachedToWindow(rv);
		recyclerViewRef = new WeakReference<RecyclerView>(rv);
		// The count given at construction stays the base, so reattaching keeps the same count.
		setSpanCount(computeSpanCount(baseSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			super();
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			ViewTreeObserver observer;
			// removeOnGlobalLayoutListener only exists from JELLY_BEAN (API 16); older versions
			// need the older method name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				observer = recyclerView.getViewTreeObserver();
				observer.removeGlobalOnLayoutListener(this);
			} else {
				observer = recyclerView.getViewTreeObserver();
				observer.removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
					computeSpanCount(baseSpanCount));
		}
	}
}
