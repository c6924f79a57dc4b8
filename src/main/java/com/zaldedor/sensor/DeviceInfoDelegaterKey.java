/*
 * Sets fixed status values 3 and -4 and replaces the settings with the name entry, doing nothing
 * after the load is cancelled.
 */
package com.zaldedor.sensor;

import android.content.Context;

class DeviceInfoDelegaterKey extends DeviceInfoDelegater {

	public DeviceInfoDelegaterKey(final Context context, final DeviceInfo info) {
		super(context, info);
	}

	@Override
	protected boolean onExecute(final DeviceInfo info) {
		if (info != null) {
			if (isLoading()) {
				info.updateStatus(3, -4);
				addNameSetting(getContext(), info);
			}
		}
		return true;
	}
}
