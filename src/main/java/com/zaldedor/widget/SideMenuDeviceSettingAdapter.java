/*
 * Backs a RecyclerView side menu in which every row is a SideMenuItemView bound to one
 * DeviceSetting. Each bound row is given the shared prefListener. When a preference changes,
 * findPositionByKey turns the key into a row position, reusing cached results. Only that row is
 * then refreshed, or the whole list when no row carries the key.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldedor.common.R;
import com.zaldedor.settings.DeviceSetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//--------------------------------------------------------------------------------
public class SideMenuDeviceSettingAdapter extends CustomRecycleViewAdapter<DeviceSetting<?>> {
//--------------------------------------------------------------------------------
	private final Map<String, Integer> positionByKey = new HashMap<String, Integer>();
	
	private final DeviceSettingPrefBase.PrefListener prefListener = new DeviceSettingPrefBase.PrefListener() {
		@Override
		public void onPrefChanged(DeviceSettingPrefBase parentBase, SharedPreferences prefs, String key) {
			final int position = findPositionByKey(key);
			// A key that matches no row yields -1, which fails this range check and refreshes the
			// whole list.
			if ((position >= 0) && (position < getItemCount())) {
				notifyItemChanged(position);
			} else {
				notifyDataSetChanged();
			}
		}
	};
	
	public SideMenuDeviceSettingAdapter(final int layoutId, final List<DeviceSetting<?>> datalist) {
		super(layoutId, datalist);
	}

	//--------------------------------------------------------------------------------
	protected int findPositionByKey(final String key) {
		// A cached position is used only after the item at that position is confirmed to still
		// carry this key. A stale entry, left after the list has changed, falls through to a
		// linear scan.
		int position = positionByKey.containsKey(key) ? positionByKey.get(key) : -1;
		final DeviceSetting<?> localItem = getItem(position);
		if ((localItem != null) && key.equals(localItem.getKey())) {
			return position;
		} else {
			for (int i = 0, n = getItemCount(); i < n; i++) {
				final DeviceSetting<?> setting = getItem(i);
				if (key.equals(setting.getKey())) {
					position = i;
					break;
				}
			}
			// The scan result is cached, including -1 when no row has the key, so the next lookup
			// for the same key checks this position first.
			positionByKey.put(key, position);
		}
		return position;
	}
	
	/**
	 * Rows receive their listener in onBindViewHolder, so nothing is registered per list here.
	 */
	@Override
	protected void registerListeners(final List<DeviceSetting<?>> datalist) {
		// do nothing
	}
	
	@Override
	protected void unregisterListeners(final List<DeviceSetting<?>> datalist) {
		// do nothing
	}

	@Override
	protected View inflateItemView(final LayoutInflater inflater, final ViewGroup parent, final int viewType) {
		final Context context = parent.getContext();
		// Rows are built in code rather than inflated, so the inflater and viewType are unused and
		// every view type gets the same SideMenuItemView.
		final View view = new SideMenuItemView(context);
		view.setBackgroundResource(R.color.TRANSPARENT);
		view.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.sidemenu_item_min_height));
		return view;
	}

	@Override
	public void onBindViewHolder(final ViewHolder<DeviceSetting<?>> holder, final int position) {
		holder.item = getItem(position);
		// The setting is also stored on the row view under R.id.setting, where
		// getTag(R.id.setting) can read it back.
		holder.itemView.setTag(R.id.setting, holder.item);
		// This cast holds because inflateItemView only ever creates SideMenuItemView, which is a
		// DeviceSettingPrefBase.
		final DeviceSettingPrefBase prefView = (DeviceSettingPrefBase) holder.itemView;
		prefView.setDeviceSetting(holder.item);
		prefView.setPrefListener(prefListener);
		holder.setItemEnabled(holder.item.isEnabled());
		holder.setHasDivider(holder.item.getDivided());
	}

	@Override
	public int getItemViewType(int position) {
		// The view type is the setting's valueType, or -1 when getItem returns null.
		final DeviceSetting<?> setting = getItem(position);
		return setting != null ? setting.valueType : -1;
	}
}
