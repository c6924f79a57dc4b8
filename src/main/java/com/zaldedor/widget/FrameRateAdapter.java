/*
 * Binds an array of frame rates to spinner rows. One bindView fills both the closed row and the
 * drop-down rows; only the layout differs.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldedor.common.R;

import java.util.Locale;

/**
 * Like ResolutionAdapter, for frame rates: the index field shows the position and the title field
 * the rate. Rows use itemLayoutId and the open drop-down uses dropDownLayoutId.
 */
public class FrameRateAdapter extends ArrayAdapter<Float> {

	private final LayoutInflater inflater;
	private final int itemLayoutId, dropDownLayoutId;

	public FrameRateAdapter(final Context context, final int itemLayoutId, final int dropDownLayoutId, final Float[] items) {
		// ArrayAdapter also gets itemLayoutId, but its own view creation is not used because both
		// view methods are overridden.
		super(context, itemLayoutId, items);
		inflater = LayoutInflater.from(context);
		this.itemLayoutId = itemLayoutId;
		this.dropDownLayoutId = dropDownLayoutId;
	}

	private View bindView(final int layoutId, final View convertView, final ViewGroup parent, final int position) {
		// A convertView handed back by the list is refilled rather than inflated again.
		final View view = convertView != null ? convertView : inflater.inflate(layoutId, parent, false);
		final TextView indexView = view.findViewById(R.id.index);
		final TextView titleView = view.findViewById(R.id.title);
		final Float item = getItem(position);
		if (indexView != null) {
			// The index field shows the position, e.g. 2 for the third rate.
			indexView.setText(Integer.toString(position));
		}
		if ((titleView != null) && (item != null)) {
			// Locale.US keeps a dot as the decimal mark; 29.97 shows as "30.0 fps" and 59.94 as
			// "59.9 fps".
			titleView.setText(String.format(Locale.US, "%.1f fps", item));
		}
		return view;
	}

	@Override
	public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
		return bindView(dropDownLayoutId, convertView, parent, position);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		return bindView(itemLayoutId, convertView, parent, position);
	}
}
