/*
 * Generic RecyclerView adapter over a list supplied by the caller. It inflates one layout per row
 * and routes clicks and long clicks on rows to a CustomRecycleViewListener, with the row's
 * position and item. The RecyclerView is kept between attach and detach, and clicks are handled
 * only while it is attached and enabled. Subclasses implement registerListeners and
 * unregisterListeners, which are called with the whole list under its monitor as row views attach
 * to and detach from the window. The list reference is held as given, so later changes to it
 * appear in getItemCount and getItem.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import androidx.recyclerview.widget.RecyclerView;

import com.zaldedor.common.R;

import java.util.List;

public abstract class CustomRecycleViewAdapter<T> extends RecyclerView.Adapter<CustomRecycleViewAdapter.ViewHolder<T>> {
    private static final String TAG = CustomRecycleViewAdapter.class.getSimpleName();

    /**
     * item is set by the subclass's onBindViewHolder.
     */
    public static class ViewHolder<T> extends RecyclerView.ViewHolder {
        public final View itemView;

        public ViewHolder(final View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        public T item;

        @Override
        public String toString() {
            return super.toString() + " '" + item + "'";
        }

        public void setItemEnabled(final boolean enable) {
            itemView.setEnabled(enable);
        }

        /**
         * A Dividable row is told directly. Any other row gets the value as a tag under
         * R.id.has_divider.
         */
        public void setHasDivider(final boolean has) {
            if (itemView instanceof Dividable) {
                ((Dividable)itemView).setDivided(has);
            } else {
                itemView.setTag(R.id.has_divider, has);
            }
        }
    }

    private final int layoutResId;
    private final List<T> items;
    private LayoutInflater inflater;

    private RecyclerView recyclerView;
    private CustomRecycleViewListener<T> listener;
    /**
     * This main-looper handler schedules the checked-state reset in clickListener.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    protected final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Clicks are ignored while the adapter is detached or the list is disabled.
            if (recyclerView != null && recyclerView.isEnabled()) {
                // A Checkable row flashes checked for 100 ms as click feedback.
                if (view instanceof Checkable) {
                    ((Checkable)view).setChecked(true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((Checkable)view).setChecked(false);
                        }
                    }, 100);
                }
                if (listener != null) {
                    // The position tag set by the row view is tried first. If it is missing, or
                    // the lookup or callback throws, the position comes from
                    // getChildAdapterPosition instead.
                    Integer position = (Integer)view.getTag(R.id.position);
                    if (position != null) {
                        try {
                            T item = getItem(position);
                            listener.onItemClick(CustomRecycleViewAdapter.this, view, position, item);
                            // Returning here keeps the fallback below from notifying a second
                            // time.
                            return;
                        } catch (final Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                    try {
                        // getChildAdapterPosition can return NO_POSITION (-1). getItem then
                        // returns null, and the listener receives -1 and null.
                        position = recyclerView.getChildAdapterPosition(view);
                        T item = getItem(position);
                        listener.onItemClick(CustomRecycleViewAdapter.this, view, position, item);
                    } catch (final Exception e) {
                        Log.w(TAG, e);
                    }
                }
            }
        }
    };

    protected final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View view) {
            if (recyclerView != null && recyclerView.isEnabled()) {
                try {
                    if (listener != null) {
                        final int position = recyclerView.getChildAdapterPosition(view);
                        final T item = getItem(position);
                        return listener.onItemLongClick(CustomRecycleViewAdapter.this, view, position, item);
                    }
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
            }
            // Returning false leaves the long click unconsumed when there is no listener, the list
            // is detached or disabled, or the lookup fails.
            return false;
        }
    };

    public CustomRecycleViewAdapter(final int layout_id, final List<T> items) {
        layoutResId = layout_id;
        this.items = items;
    }

    @Override
	public int getItemCount() {
		return items.size();
	}

    /**
     * The inflater is created from the first parent's context and reused for every row after that.
     */
    protected LayoutInflater getInflater(final Context context) {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        return inflater;
    }

    /**
     * The default ignores viewType. Subclasses can override this to use several layouts.
     */
    protected View inflateItemView(final LayoutInflater inflater, final ViewGroup parent, final int viewType) {
        return inflater.inflate(layoutResId, parent, false);
    }

    protected ViewHolder<T> createViewHolder(final View itemView) {
        return new ViewHolder<T>(itemView);
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so click handlers can check its enabled state and look up positions. It is cleared
        // in onDetachedFromRecyclerView.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onViewAttachedToWindow(final ViewHolder<T> holder) {
        super.onViewAttachedToWindow(holder);
        // Listeners are added for the whole list under the list's lock. onViewDetachedFromWindow
        // removes them the same way.
        synchronized (items) {
            // This runs for every row that attaches, each time with the whole list, so
            // implementations see repeated calls for the same items.
            registerListeners(items);
        }
    }

    public void setListener(final CustomRecycleViewListener<T> l) {
        listener = l;
    }

    protected abstract void registerListeners(final List<T> items);

    @Override
	public ViewHolder<T> onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = getInflater(parent.getContext());
        View itemView = inflateItemView(inflater, parent, viewType);
        itemView.setOnClickListener(clickListener);
        itemView.setOnLongClickListener(longClickListener);
        return createViewHolder(itemView);
	}

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        // Clearing this makes both click listeners ignore further events.
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewDetachedFromWindow(final ViewHolder<T> holder) {
        synchronized (items) {
            // Any single row detaching unregisters the listeners for the entire list.
            unregisterListeners(items);
        }
        super.onViewDetachedFromWindow(holder);
    }

    protected abstract void unregisterListeners(final List<T> items);

    public T getItem(final int position) {
        // An out-of-range position, such as -1, returns null instead of throwing.
        return ((position >= 0) && (position < items.size())) ? items.get(position) : null;
    }

}
