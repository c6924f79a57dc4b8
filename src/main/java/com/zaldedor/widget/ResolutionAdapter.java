/*
 * Supplies the rows of a list or spinner that shows camera frame sizes, one Size per position.
 * getView and getDropDownView each keep a recycled view only when its view id equals their own
 * layout id, and otherwise inflate that layout. Both then pass the view to bindView, which writes
 * the item's index and a label of frame type, width and height into two TextViews.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldedor.common.R;
import com.zaldedor.pupilmobile.PupilMobileConst;
import com.serenegiant.camera.Size;

import java.util.List;
import java.util.Locale;

//--------------------------------------------------------------------------------
public class ResolutionAdapter extends ArrayAdapter<Size> {
//--------------------------------------------------------------------------------
	private static final String TAG = ResolutionAdapter.class.getSimpleName();

	private final LayoutInflater inflater;
	/**
	 * Layout resource ids for the closed row and for the drop-down rows. They are also compared
	 * with recycled views' ids to decide whether a view can be reused.
	 */
	private final int itemLayoutId, dropDownLayoutId;
	
	public ResolutionAdapter(final Context context, final int itemLayoutId, final int dropDownLayoutId, final List<Size> items) {
		super(context, itemLayoutId, items);
		inflater = LayoutInflater.from(context);
		this.itemLayoutId = itemLayoutId;
		this.dropDownLayoutId = dropDownLayoutId;
	}

	private void bindView(final View view, final int position) {
		ViewHolder holder = (ViewHolder)view.getTag(R.id.holder);
		if (holder == null) {
			holder = new ViewHolder();
			holder.indexView = (TextView)view.findViewById(R.id.index);
			holder.titleView = (TextView)view.findViewById(R.id.title);
		}
		// Any exception while binding, for example when a TextView is missing from the layout, is
		// logged and the row is left as it is instead of failing the list.
		try {
			final Size item = getItem(position);
			// A null item leaves both text views unchanged.
			if (item != null) {
				holder.indexView.setText(Integer.toString(item.index));
				// %8s right-aligns the frame-type description in at least eight characters. A
				// three-letter description becomes five spaces plus the text, then a space and,
				// for example, 640x480.
				holder.titleView.setText(String.format(Locale.US, "%8s %dx%d", PupilMobileConst.describeFrameType(item), item.width, item.height));
			}
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}
	
	@Override
	public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
		// A recycled view whose id differs from the drop-down layout id, such as one made from the
		// item layout, is replaced by a freshly inflated one.
		if ((convertView == null) || (convertView.getId() != dropDownLayoutId)) {
			convertView = inflater.inflate(dropDownLayoutId, parent, false);
		}
		bindView(convertView, position);
		return convertView;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if ((convertView == null) || (convertView.getId() != itemLayoutId)) {
			convertView = inflater.inflate(itemLayoutId, parent, false);
		}
		bindView(convertView, position);
		return convertView;
	}

	private static class ViewHolder {
		private TextView indexView;
		private TextView titleView;
	}
}
