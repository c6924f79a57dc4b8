/*
 * Receives row clicks from the adapter, with the row's view, position and item, which can be null.
 */
package com.zaldedor.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface CustomRecycleViewListener<T> {
	public void onItemClick(RecyclerView.Adapter<?> adapter, final View view, final int position, final T item);
	/**
	 * Returning true consumes the long click.
	 */
	public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, final View view, final int position, final T item);
}
