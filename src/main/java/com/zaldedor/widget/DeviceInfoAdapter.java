/*
 * Binds DeviceInfo items into DeviceInfoView rows with dividers. It refreshes the whole list
 * whenever any item reports a change or a setting change through one shared callback, which the
 * base adapter registers on every item.
 */
package com.zaldedor.widget;

import com.zaldedor.sensor.DeviceInfo;
import com.zaldedor.settings.DeviceSetting;

import java.util.List;

public class DeviceInfoAdapter extends CustomRecycleViewAdapter<DeviceInfo> {

    public DeviceInfoAdapter(final int layout_id, final List<DeviceInfo> items) {
        super(layout_id, items);
    }

    @Override
    public void onBindViewHolder(final ViewHolder<DeviceInfo> holder, final int position) {
        // Binding a position outside the list gives the row a null item.
        holder.item = getItem(position);
        ((DeviceInfoView)holder.itemView).setInfo(position, holder.item);
        holder.setHasDivider(true);
    }

    private final DeviceInfo.DeviceInfoCallback callback = new DeviceInfo.DeviceInfoCallback() {
        @Override
        public void onChanged(final DeviceInfo info) {
            // Any change to any item rebinds every row, not only that item's row.
            DeviceInfoAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onSettingChanged(final DeviceInfo info, final DeviceSetting<?> setting) {
            DeviceInfoAdapter.this.notifyDataSetChanged();
        }
    };

    @Override
    protected void registerListeners(final List<DeviceInfo> items) {
        for (final DeviceInfo info: items) {
            // Null entries in the list are skipped, both here and during unregistration.
            if (info != null) {
                info.addCallback(callback);
            }
        }
    }

    @Override
    protected void unregisterListeners(final List<DeviceInfo> items) {
        for (final DeviceInfo info: items) {
            if (info != null) {
                info.removeCallback(callback);
            }
        }
    }

}
