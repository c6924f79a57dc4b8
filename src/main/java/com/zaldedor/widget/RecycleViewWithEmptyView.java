/*
 * Keeps one AdapterDataObserver on whichever adapter is set and shows or hides the empty view
 * after each change in the item count. Both setAdapter and swapAdapter move the observer from the
 * old adapter to the new one before handing over to RecyclerView.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that shows its empty view while the adapter is missing or has no items. Without a
 * LayoutManager from the layout it gets a vertical LinearLayoutManager.
 */
public class RecycleViewWithEmptyView extends RecyclerView {

	@Nullable
	private View emptyView;

	/**
	 * Only changes that can alter the item count are watched; range changes and moves keep the
	 * count as it is.
	 */
	private final AdapterDataObserver observer = new AdapterDataObserver() {
		@Override
		public void onChanged() {
			updateEmptyView();
		}

		@Override
		public void onItemRangeInserted(final int positionStart, final int itemCount) {
			updateEmptyView();
		}

		@Override
		public void onItemRangeRemoved(final int positionStart, final int itemCount) {
			updateEmptyView();
		}
	};

	public RecycleViewWithEmptyView(final Context context, @Nullable final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecycleViewWithEmptyView(final Context context, @Nullable final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// The RecyclerView constructor may already have created a LayoutManager from the
		// layoutManager attribute; that one is kept.
		if (getLayoutManager() == null) {
			setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		}
	}

	/**
	 * emptyView may be null, then nothing is shown for an empty list.
	 */
	public void setEmptyView(@Nullable final View emptyView) {
		this.emptyView = emptyView;
		updateEmptyView();
	}

	@Override
	public void setAdapter(@Nullable final Adapter adapter) {
		// Called before super so getAdapter still returns the old adapter, whose observer must be
		// removed.
		changeAdapter(adapter);
		super.setAdapter(adapter);
		// After super, getAdapter returns the new adapter, so the empty view matches its count.
		updateEmptyView();
	}

	@Override
	public void swapAdapter(@Nullable final Adapter adapter, final boolean removeAndRecycleExistingViews) {
		changeAdapter(adapter);
		super.swapAdapter(adapter, removeAndRecycleExistingViews);
		updateEmptyView();
	}

	private void changeAdapter(@Nullable final Adapter adapter) {
		final Adapter prev = getAdapter();
		if (prev != null) {
			prev.unregisterAdapterDataObserver(observer);
		}
		if (adapter != null) {
			adapter.registerAdapterDataObserver(observer);
		}
	}

	private void updateEmptyView() {
		if (emptyView != null) {
			final Adapter adapter = getAdapter();
			// No adapter counts as empty, so the empty view shows until an adapter with items is
			// set.
			final boolean empty = (adapter == null) || (adapter.getItemCount() == 0);
			emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		}
	}
}
