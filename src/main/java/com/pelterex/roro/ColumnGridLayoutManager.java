/*
 * Widens a grid's column count to suit the RecyclerView's width when auto-fit is on. On attach it
 * keeps a weak reference to the view and recomputes the count from the stored start count. If the
 * view has no width yet, a one-shot global layout listener repeats the computation after layout.
 * Detaching clears the reference, so later computations return the start count unchanged.
 */
package com.pelterex.roro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	/**
	 * Mirrors the last value given to setSpanCount. It is used as the starting count whenever the
	 * count is recomputed, so computed counts go to super.setSpanCount and leave it as it is.
	 */
	protected int spanCount;
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Tries counts from the start count to eight above it and keeps the one whose column width is
	 * nearest the target. For example, base width 1000 and start 2 give target 500; a 1600-wide
	 * view gives gaps of 300, 33 and 100 for 2, 3 and 4, so it returns 3 at candidate 4.
	 */
	protected final int computeSpanCount(int initialSpanCount) {
		final int spanCount;
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			spanCount = initialSpanCount;
		} else if (recyclerView.getWidth() == 0) {
			// Recompute once the view has been laid out
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			spanCount = initialSpanCount;
		} else {
			final Context context = recyclerView.getContext();

			// Picks the span count whose column width is closest to the target column width
			if (DisplayUtils.isAutoFitColumns(context)) {
				final int viewWidth = recyclerView.getWidth();
				int leastDifference = Integer.MAX_VALUE;
				final int targetWidth = DisplayUtils.getBaseWidth(context)
						/ initialSpanCount;
				int finalSpanCount = initialSpanCount;

				// The loop stops at the first gap that grows, assuming later candidates only drift
				// further off.
				for (int i = 0, lastDifference = Integer.MAX_VALUE;
						i < 9;
						i++) {
					final int spanCountCandidate = initialSpanCount + i;
					int difference = Math.abs((viewWidth / spanCountCandidate)
							- targetWidth);
					if (difference < leastDifference) {
						finalSpanCount = spanCountCandidate;
						leastDifference = difference;
					} else if (difference > lastDifference) {
						return finalSpanCount;
					}
					lastDifference = difference;
				}
				spanCount = finalSpanCount;
			} else {
				spanCount = initialSpanCount;
			}
		}
		return spanCount;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// The reference must be set before computing, or computeSpanCount would return the start
		// count.
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		super.setSpanCount(computeSpanCount(spanCount));	
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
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
			this.recyclerView = recyclerView;
		}
		
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Removing itself first means each listener recomputes at most once.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// If the width is still zero, computeSpanCount registers a new listener and waits for
			// the next layout.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
