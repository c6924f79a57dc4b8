/*
 * A SensorStatus that also carries a list of DeviceSetting objects and a set of change callbacks,
 * and can be passed through a Parcel. Status changes come in through statusListener, which syncs
 * state, restarts the delegater and updates which settings are enabled. Setting edits come in
 * through settingListener, which reloads dependent settings and notifies callbacks. All callback
 * calls are posted to the main looper. onChanged calls are collapsed with a 100 ms delay;
 * onSettingChanged calls are posted once per setting.
 */
package com.zaldedor.sensor;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.zaldedor.settings.DeviceSetting;
import com.zaldedor.settings.DeviceSettingBoolean;
import com.zaldedor.settings.DeviceSettingString;
import com.serenegiant.usb.c_2;
import com.serenegiant.usb.e;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceInfo extends SensorStatus implements Parcelable {
	private static final String TAG = DeviceInfo.class.getSimpleName();

	/**
	 * The Parcel constructor must read back in the order writeToParcel writes: the SensorStatus
	 * part first, then the settings list.
	 */
	public final static Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
    	@Override
        public DeviceInfo createFromParcel(final Parcel source) {
            return new DeviceInfo(source);
        }
        @Override
        public DeviceInfo[] newArray(final int size) {
            return new DeviceInfo[size];
        }
	};
	public static final DeviceInfoComparator COMPARATOR = new DeviceInfo.DeviceInfoComparator();

	public interface DeviceInfoCallback {
		public void onChanged(final DeviceInfo device);
		public void onSettingChanged(final DeviceInfo device, final DeviceSetting<?> settings);
	}

	public static class DeviceInfoComparator implements Comparator<DeviceInfo>, Serializable {
		@Override
		public int compare(final DeviceInfo lhs, final DeviceInfo rhs) {
			final int lhsType = lhs.getSensorType().getId();
			final int rhsType = rhs.getSensorType().getId();
			int result = (lhsType < rhsType) ? -1 : ((lhsType == rhsType) ? 0 : 1);
			if (result == 0) {
				final int lhsKey = lhs.getDeviceKey();
				final int rhsKey = rhs.getDeviceKey();
				result = (lhsKey < rhsKey) ? -1 : ((lhsKey == rhsKey) ? 0 : 1);
			}
			return result;
		}
	}

	/**
	 * The settings that updateSettingsFromStatus enables or disables together from the status
	 * bits.
	 */
	private static final String[] SETTING_KEYS = new String[] {
		"app_key_device_name",
		"app_key_uvc_transcode_h264_enable",
		"app_key_uvc_transcode_h264_target_fps",
		"app_key_uvc_transcode_h264_target_bpp",
		"app_key_bandwidth_factor",
		"app_key_uvc_resolution",
		"app_key_uvc_current_size",
	};

	protected DeviceInfoDelegater delegater;
	private final List<DeviceSetting<?>> settings = new ArrayList<DeviceSetting<?>>();
	/**
	 * A copy-on-write set lets a callback that throws be removed while the set is still being
	 * iterated.
	 */
	private final Set<DeviceInfoCallback> callbacks = new CopyOnWriteArraySet<DeviceInfoCallback>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One shared Runnable instance, so scheduleNotify can cancel a pending run before posting the
	 * next.
	 */
	private final Runnable notifyCallbacks = new Runnable() {
		@Override
		public void run() {
			for (final DeviceInfoCallback callback: callbacks) {
				try {
					callback.onChanged(DeviceInfo.this);
				} catch (Exception e) {
					callbacks.remove(callback);
					Log.w(TAG, e);
				}
			}
		}
	};

	private final DeviceSetting.DeviceSettingListener settingListener = new DeviceSetting.DeviceSettingListener() {
		@Override
		public void onSettingChanged(final Context context, final DeviceSetting<?> _setting) {
			final String key = _setting.getKey();
			// A change to the resolution reloads the current size setting before any callback
			// hears of it, so listeners see the size that goes with the new resolution.
			if (!"app_key_device_name".equals(key)) {
				if ("app_key_uvc_resolution".equals(key)) {
					DeviceSetting<?> currentSize = findSetting("app_key_uvc_current_size");
					if (currentSize != null) {
						currentSize.reload(context);
					}
				}
			}
			notifySettingChanged(_setting);
			// Toggling H.264 changes whether fps and bpp are enabled, so both are re-evaluated and
			// announced as changed too.
			if ("app_key_uvc_transcode_h264_enable".equals(key)) {
				refreshSettings();
				final DeviceSetting<?> fps = findSetting("app_key_uvc_transcode_h264_target_fps");
				if (fps != null) {
					notifySettingChanged(fps);
				}
				final DeviceSetting<?> bpp = findSetting("app_key_uvc_transcode_h264_target_bpp");
				if (bpp != null) {
					notifySettingChanged(bpp);
				}
			}
		}
	};

	private final SensorStatus.OnStatusChangedListener statusListener = new SensorStatus.OnStatusChangedListener() {
		// Starts at 0, so a first status of 0 does not count as a change.
		private int lastState;

		@Override
		public void onStatusChanged(final SensorStatus status) {
			if (lastState != status.getStatus()) {
				lastState = status.getStatus();
				// updateFrom and the delegater restart run only when the state value changes. The
				// enable flags and the onChanged notice below run on every status event.
				updateFrom(status);
				updateDelegater(false);
			}
			updateSettingsFromStatus(status);
			notifyChangedSoon();
		}
	};

	public DeviceInfo(final SensorType type, final int deviceKey, final String deviceName, final String ip) {
		super(new SensorStatus(type, null, deviceKey, deviceName, ip));
		// The settings list starts empty; callers add settings through addSetting or addSettings.
		addListener(statusListener);
	}

    public DeviceInfo(final Parcel in) {
        super(in);
        in.readList(settings, null);
        for (final DeviceSetting<?> setting: settings) {
        	// Listeners are not part of the parcel, so they are attached again here to each keyed
        	// setting read back.
        	if ((setting != null) && setting.hasKey()) setting.addListener(settingListener);
		}
		addListener(statusListener);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeList(settings);
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Passing null stops any current delegater before the object is collected.
			setDelegater(null);
			callbacks.clear();
			removeListener(statusListener);
		} finally {
			super.finalize();
		}
	}

//================================================================================
	public boolean isOpen() {
		// Any exception from isReady is reported as not open.
		try {
			return isReady();
		} catch (final Exception e) {
			return false;
		}
	}

	public boolean isActive2() {
		try {
			return isReady();
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Preparing (0x08), i.e. the device is being opened.
	 */
	public boolean isConnecting() {
		return (getStatus() & 0x08) == 0x08;
	}

	public synchronized DeviceInfoDelegater getDelegater() {
		return delegater;
	}

	public String getDeviceName() {
		// The user-set name wins when it is a non-empty string setting; otherwise the status
		// display name is used.
		final DeviceSetting<?> nameSetting = findSetting("app_key_device_name");
		final String result;
		if (nameSetting instanceof DeviceSettingString) {
			result = ((DeviceSettingString)nameSetting).getValue();
		} else {
			result = getDisplayName();
		}
		return TextUtils.isEmpty(result) ? getDisplayName() : result;
	}

	/**
	 * @return The number of settings of the device.
	 */
	public int getSettingCount() {
		synchronized (settings) {
			return settings.size();
		}
	}

	/**
	 * @return The list of the available settings of the device
	 */
	public List<DeviceSetting<?>> getSettings() {
		// Returns the list itself, the same object the other methods lock on, not a copy.
		return settings;
	}

	public void notifyChangedSoon() {
		// Calls made within 100 ms of each other replace the pending notice, so a burst of changes
		// yields one onChanged.
		scheduleNotify(100);
	}

	public void clearSettings() {
		int removed = 0;
		synchronized (settings) {
			for (DeviceSetting<?> setting: settings) {
				if (setting != null) {
					setting.removeListener(settingListener);
					removed++;
				}
			}
			settings.clear();
		}
		// Null entries are dropped without counting, so a list holding only nulls is cleared
		// without a notification.
		if (removed > 0) {
			notifyChangedSoon();
		}
	}

	public void refreshSettings() {
		updateSettingsFromStatus(this);
	}

	public DeviceInfo addSetting(final DeviceSetting<?> setting) {
		if (setting != null) {
			// Only keyed settings get the listener; a null setting is ignored and triggers no
			// notification.
			if (setting.hasKey()) setting.addListener(settingListener);
			synchronized (settings) {
				settings.add(setting);
			}
			notifyChangedSoon();
		}
		return this;
	}

	public DeviceInfo addSettings(final Collection<DeviceSetting<?>> _settings) {
		synchronized (settings) {
			// A null collection throws here; an empty one still schedules a notification.
			for (final DeviceSetting<?> setting: _settings) {
				if (setting != null) {
					if (setting.hasKey()) setting.addListener(settingListener);
					settings.add(setting);
				}
			}
		}
		notifyChangedSoon();
		return this;
	}

	public void addCallback(final DeviceInfoCallback callback) {
		if (callback != null) {
			callbacks.add(callback);
		}
	}

	public synchronized void setDelegater(final DeviceInfoDelegater delegater) {
		if (this.delegater != null) {
			this.delegater.stop();
		}
		this.delegater = delegater;
	}

	public synchronized void updateDelegater(final boolean forceUpdate) {
		if (delegater != null) {
			// A delegater that is still loading is left alone unless forceUpdate is set.
			if (forceUpdate || !delegater.isLoading()) {
				delegater.start();
			}
		}
	}

	@Override
	public boolean isSameSensor(final Object another) {
		final int deviceKey = getDeviceKey();
		if (another instanceof DeviceInfo) {
			return (type == ((DeviceInfo)another).type)
					&& (deviceKey == ((DeviceInfo)another).getDeviceKey());
		} else if (another instanceof SensorStatus) {
			return (type == ((SensorStatus)another).getSensorType())
				&& (deviceKey == ((SensorStatus)another).getDeviceKey());
		} else if (another instanceof UsbDevice) {
			return (type == SensorType.VIDEO) && (deviceKey == e.a((UsbDevice)another, true));
		} else if (another instanceof c_2.i) {
			try {
				return (type == SensorType.VIDEO) && (deviceKey == ((c_2.i)another).a(true));
			} catch (final Exception e) {
				// fall back to the generic comparison
			}
		} else if (another instanceof Integer) {
			return (type == SensorType.VIDEO) && (deviceKey == ((Integer)another).intValue());
		} else {
			return super.isSameSensor(another);
		}
		return super.isSameSensor(another);
	}

//================================================================================
	public DeviceSetting<?> getSetting(final int index) {
		DeviceSetting<?> result = null;
		synchronized (settings) {
			// An index out of range gives null instead of throwing.
			if ((index >= 0) && (index < settings.size())) {
				result = settings.get(index);
			}
		}
		return result;
	}

	public void removeCallback(final DeviceInfoCallback callback) {
		callbacks.remove(callback);
	}

	public DeviceSetting<?> findSetting(final String key) {
		// Returns the first setting with that key; a null or empty key gives null without
		// scanning.
		if (TextUtils.isEmpty(key)) return null;
		DeviceSetting<?> result = null;
		synchronized (settings) {
			for (final DeviceSetting<?> setting: settings) {
				if ((setting != null) && key.equals(setting.getKey())) {
					result = setting;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns true when the name was taken over or updateFrom reported a change, and only then
	 * refreshes the settings and the delegater. For example, a stored name equal to
	 * status.defaultName() is replaced with status.getDisplayName().
	 */
	public boolean updateFromStatus(final SensorStatus status) {
		boolean result;
		DeviceSetting<?> deviceNameSetting = findSetting("app_key_device_name");
		final String deviceName;
		final boolean isStringSetting = deviceNameSetting instanceof DeviceSettingString;
		if (isStringSetting) {
			deviceName = ((DeviceSettingString)deviceNameSetting).getValue();
		} else {
			deviceName = getDisplayName();
		}
		if ((TextUtils.isEmpty(deviceName) || deviceName.equals(status.defaultName())) && isStringSetting) {
			// take over the status's name while the stored name is unset or still the default one
			((DeviceSettingString)deviceNameSetting).assignValue(status.getDisplayName());
			result = true;
		} else {
			result = false;
		}
		result |= updateFrom(status);
		if (result) {
			refreshSettings();
			updateDelegater(false);
		}
		return result;
	}

	protected void updateSettingsFromStatus(final SensorStatus status) {
		// デバイスからの状態を設定情報に反映させる
		final int _state = status.getStatus();
		// Settings are enabled only if bit 0x02 is set and none of 0x1c00, 0x40 or 0x80 are. For
		// example 0x02 enables them, while 0x42 and 0x402 disable them.
		final boolean supportedType = ((_state & 0x1c00)==0) && ((_state & 0x02) != 0);
		final boolean isEnabled = supportedType && ((_state & 0x40)==0) && ((_state & 0x80)==0);
		for (final String id : SETTING_KEYS) {
			final DeviceSetting<?> s = findSetting(id);
			if (s != null) s.setEnabled(isEnabled);
		}
		final DeviceSetting<?> h264Setting = findSetting("app_key_uvc_transcode_h264_enable");
		// The H.264 setting is cast to DeviceSettingBoolean, so a setting of another type under
		// that key throws ClassCastException.
		final boolean isH264Enabled = isEnabled
			&& (h264Setting != null)
			&& ((DeviceSettingBoolean)h264Setting).getValue();
		DeviceSetting<?> setting = findSetting("app_key_uvc_transcode_h264_target_fps");
		if (setting != null) setting.setEnabled(isH264Enabled);
		setting = findSetting("app_key_uvc_transcode_h264_target_bpp");
		if (setting != null) setting.setEnabled(isH264Enabled);
	}

    private void notifySettingChanged(final DeviceSetting<?> setting) {
		// Posted on each call with no delay and no merging, unlike the onChanged path.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (final DeviceInfoCallback callback: callbacks) {
					try {
						callback.onSettingChanged(DeviceInfo.this, setting);
					} catch (Exception e) {
						callbacks.remove(callback);
						Log.w(TAG, e);
					}
				}
			}
		});
    }

	private void scheduleNotify(final long delayMs) {
		// Removes any pending run first, so at most one notifyCallbacks is queued; a delay of 0 or
		// less posts it at once.
		handler.removeCallbacks(notifyCallbacks);
		if (delayMs > 0) {
			handler.postDelayed(notifyCallbacks, delayMs);
		} else {
			handler.post(notifyCallbacks);
		}
	}
}
