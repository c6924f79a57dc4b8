/*
 * Adapts a SparseArray of integer option descriptors to a spinner-style list. The constructor
 * copies each entry's caption, in the array's index order, into the ArrayAdapter's strings, so
 * list position i and array index i describe the same option. positionOfKey maps a stored key to
 * its position, and getValueAt maps a position back to that entry's value. getView and
 * getDropDownView inflate the item or drop-down layout when needed, and bindView puts the caption
 * into the row's TextView.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldedor.common.R;
import com.zaldedor.settings.IntValueInfo;

//--------------------------------------------------------------------------------
public class SelectorAdapter extends ArrayAdapter<String> {
//--------------------------------------------------------------------------------
	private static final String TAG = SelectorAdapter.class.getSimpleName();

	private final LayoutInflater inflater;
	private final int layoutId, dropDownLayoutId, textViewId;
	/**
	 * Kept so that positions can be translated to keys and values after construction. The captions
	 * themselves are read only once, in the constructor.
	 */
	private final SparseArray<IntValueInfo> valueInfos;
	
	public SelectorAdapter(final Context context, final int layoutId, final int dropDownLayoutId, final int textViewId, final SparseArray<IntValueInfo> items) {
		super(context, layoutId, textViewId);
		inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
		this.dropDownLayoutId = dropDownLayoutId;
		this.textViewId = textViewId;
		valueInfos = items; 
		
		// A null array gives n = 0 and an empty adapter. Captions are resolved with the given
		// context now, so a later change to an entry's caption source does not show in the list.
		for (int i = 0, n = items != null ? items.size() : 0; i < n; i++) {
			add(items.valueAt(i).getCaption(context));
		}
	}
	
	private void bindView(final View view, final int position) {
		ViewHolder holder = (ViewHolder)view.getTag(R.id.holder);
		if (holder == null) {
			holder = new ViewHolder();
			// If the row view is itself a TextView it is used directly. Otherwise it is looked up
			// by textViewId, then by android.R.id.text1, then by android.R.id.title.
			holder.textView = view instanceof TextView ? (TextView)view : (TextView)view.findViewById(textViewId);
			// fall back to the default TextView ids
			if (holder.textView == null) {
				holder.textView = (TextView)view.findViewById(android.R.id.text1);
			}
			if (holder.textView == null) {
				holder.textView = (TextView)view.findViewById(android.R.id.title);
			}
		}
		try {
			holder.textView.setText(getItem(position));
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}
	
	/**
	 * Follows SparseArray.indexOfKey, so a key that is not present gives a negative result instead
	 * of a position.
	 */
	public int positionOfKey(final int value) {
		return valueInfos.indexOfKey(value);
	}
	
	/**
	 * The position must lie in 0..size-1. It equals the array index because the captions were
	 * added in index order.
	 */
	public int getValueAt(final int position) {
		return valueInfos.valueAt(position).value;
	}
	
	@Override
	public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
		if ((convertView == null) || (convertView.getId() != dropDownLayoutId)) {
			convertView = inflater.inflate(dropDownLayoutId, parent, false);
		}
		bindView(convertView, position);
		return convertView;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if ((convertView == null) || (convertView.getId() != layoutId)) {
			convertView = inflater.inflate(layoutId, parent, false);
		}
		bindView(convertView, position);
		return convertView;
	}

	private static class ViewHolder {
		private TextView textView;
	}
}
