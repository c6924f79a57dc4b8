/*
 * Refreshes the microphone's status from audio permission and resets its settings to the name
 * entry, on the delegater's background thread. The isLoading() check skips all of it once the task
 * is cancelled, and a ready info also goes through prepareInfo, whose exceptions are only logged.
 */
package com.zaldedor.sensor;

import android.content.Context;
import android.util.Log;

import lib.common.utils.PermissionUtils;

class DeviceInfoDelegaterMic extends DeviceInfoDelegater {

	private static final String TAG = "DeviceInfoDelegaterMic";

	public DeviceInfoDelegaterMic(final Context context, final DeviceInfo info) {
		super(context, info);
	}

	/**
	 * Returns the same info it is given; whatever it throws is logged by onExecute without ending
	 * the load.
	 */
	private DeviceInfo prepareInfo(final Context context, final DeviceInfo info) {

		info.getDeviceKey();

		return info;
	}

	/**
	 * State is 3 or 1 as PermissionUtils.hasAudioPermission(...) is true or false. Always returns
	 * true, so applyTask never runs.
	 */
	@Override
	public boolean onExecute(final DeviceInfo info) {
		if (info != null) {
			if (isLoading()) {
				final int state = (PermissionUtils.hasAudioPermission(getContext()) ? 2 : 0) | 1;
				info.updateStatus(state, -3);
				final Context context = getContext();
				addNameSetting(context, info);
				if (info.isReady()) {
					try {
						prepareInfo(context, info);
					} catch (final Exception e) {
						Log.w(TAG, e);
					}
				}
			}
		}
		return true;
	}

}
