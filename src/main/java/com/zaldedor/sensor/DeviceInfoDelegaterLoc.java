/*
 * Sets a location device's status from location permission and resets its settings to the single
 * name entry, skipping both after a cancel; returning true means applyInfo never runs.
 */
package com.zaldedor.sensor;

import android.content.Context;

import lib.common.utils.PermissionUtils;

class DeviceInfoDelegaterLoc extends DeviceInfoDelegater {

	public DeviceInfoDelegaterLoc(final Context context, final DeviceInfo info) {
		super(context, info);
	}

	@Override
	public boolean onExecute(final DeviceInfo info) {
		if (info != null) {
			if (isLoading()) {
				// Bit 0 is always set and bit 1 follows PermissionUtils.hasLocationPermission(...), so
				// state is 3 or 1.
				final int state = (PermissionUtils.hasLocationPermission(getContext()) ? 2 : 0) | 1;
				info.updateStatus(state, -3);
				addNameSetting(getContext(), info);
			}
		}
		return true;
	}
}
