/*
 * Builds the settings list for a UVC camera on the delegater's background thread. onExecute first
 * tries to rebuild resolution, frame-rate and control settings from values cached in the device's
 * SharedPreferences; if nothing is cached or that fails, it opens the sensor through sensorService
 * and queries it, caching what it finds for the next run. Name and H.264 settings are always added
 * afterwards. The return value follows the base-class contract: false only when camera settings
 * were obtained, which lets applyInfo refresh and notify, and true on any failure or cancellation.
 */
package com.zaldedor.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import com.zaldedor.common.R;
import com.zaldedor.pupilmobile.AppConst;
import com.zaldedor.pupilmobile.GsonConst;
import com.zaldedor.settings.DeviceSetting;
import com.zaldedor.settings.DeviceSettingBoolean;
import com.zaldedor.settings.DeviceSettingFrameRate;
import com.zaldedor.settings.DeviceSettingInt;
import com.zaldedor.settings.DeviceSettingIntSelector;
import com.zaldedor.settings.DeviceSettingResolution;
import com.serenegiant.camera.FuncMaxMinDef;
import com.serenegiant.camera.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class DeviceInfoDelegaterUVC extends DeviceInfoDelegater {

	private static final String TAG = "DeviceInfoDelegaterUVC";
	/**
	 * Used only by queryCameraSettings to look up the live UVCSensor for the device key.
	 */
	private SensorService sensorService;

	DeviceInfoDelegaterUVC(Context context, DeviceInfo info, SensorService sensorService) {
		super(context, info);
		this.sensorService = sensorService;
	}

	@SuppressLint("ApplySharedPref")
	@Override
	protected boolean onExecute(DeviceInfo deviceInfo) {
		// Starts true so a null info, a cancelled load or a device that is not ready all end the
		// task without scheduling applyInfo.
		boolean isNotFinished = true;
		if ((deviceInfo != null) && isLoading()) {
			List<DeviceSetting<?>> deviceSettings = new ArrayList<>();
			Context context = getContext();

			int deviceId = deviceInfo.getDeviceKey();
			SharedPreferences prefs = AppConst.getPrefsById(context, deviceId);

			// Camera settings are gathered only from a ready device; otherwise just the name and
			// H.264 settings below are added.
			if (deviceInfo.isReady()) {
				try {
					long ctrls = prefs.getLong("app_key_supported_ctrl", 0);
					long procs = prefs.getLong("app_key_supported_proc", 0);
					if (ctrls != 0 || procs != 0) {    // カメラの設定がSharedPreferenceに保存されている→それを読み込む
						// A cached load that fails, is cancelled or ends with no usable bits
						// returns true and falls through to a live query.
						isNotFinished = loadCachedSettings(context, deviceId, deviceSettings);
					} else {    // カメラの設定がSharedPreferenceに保存されていない→デバイスから読み込む
						isNotFinished = true;
					}
				} catch (Exception e) {
					Log.w(TAG, e);
					isNotFinished = true;
				}

				if (isNotFinished) {
					try {
						// The cached attempt may have added entries before failing, so the list is
						// emptied to avoid duplicates from the live query.
						deviceSettings.clear();
						// An InterruptedException thrown on cancellation lands in the catch below
						// and leaves the result true.
						isNotFinished = queryCameraSettings(context, deviceId, deviceSettings);
					} catch (Exception e) {
						Log.w(TAG, e);
						isNotFinished = true;
					}
				}

				if (isNotFinished) {
					Log.w(TAG, String.format("can not get camera settings,deviceKey=0x%08x", deviceId));
					// Dropping both masks forces the next run to query the device instead of
					// reusing the cache; commit writes synchronously, which is why ApplySharedPref
					// is suppressed.
					prefs.edit().remove("app_key_supported_ctrl").remove("app_key_supported_proc").commit();
				}
			}

			try {
				// addNameSetting clears the info's settings first, so it must run before the H.264
				// and camera settings are added or they would be wiped.
				addNameSetting(context, deviceInfo);
				addH264Settings(context, deviceInfo);
				deviceInfo.addSettings(deviceSettings);
			} catch (Exception e) {
				Log.w(TAG,e);
			}
		}
		return isNotFinished;
	}

	/**
	 * Rebuilds settings from the prefs written by addResolutionSettings, collectCtrls and
	 * collectProcs. Returns true when cancelled, when any entry throws, or when both masks end up
	 * zero after dropping entries whose FuncInfo could not be read; false otherwise. Dropped bits
	 * change only the local masks, not the stored ones.
	 */
	private boolean loadCachedSettings(Context context, int deviceId, List<DeviceSetting<?>> deviceSettings) {
		Gson gson = new Gson();
		SharedPreferences prefs = AppConst.getPrefsById(context, deviceId);
			
		String jsonSizes = prefs.getString("app_key_uvc_resolution_supported", "");
		List<Size> sizes = gson.fromJson(jsonSizes, GsonConst.TYPE_OF_SIZE_LIST);
		sizes = UVCConst.filterSupportedSizes(sizes);
		// The cached path always passes 0 as the last argument, the value addResolutionSettings
		// uses when the sensor neither supports frame-rate control nor has the flag quirk.
		DeviceSettingResolution settingResolution = new DeviceSettingResolution(
				context,
				deviceId,
				"app_key_uvc_resolution",
				context.getString(R.string.setting_uvc_resolutions),
				null,
				0);
		settingResolution.setSizes(sizes);
		settingResolution.setVisible(true);
		deviceSettings.add(settingResolution);
		// The frame-rate setting starts from the resolution setting's selected size, so it is
		// built after setSizes.
		DeviceSetting<Size> settingFps = new DeviceSettingFrameRate(
				context,
				deviceId,
				"app_key_uvc_current_size",
				context.getString(R.string.setting_uvc_framerate),
				null,
				settingResolution.getSelectedSize());
		settingFps.setVisible(true);
		settingFps.setDivided(true);
		deviceSettings.add(settingFps);

		long ctrls = prefs.getLong("app_key_supported_ctrl", 0);
		if (ctrls != 0) {
			for (int flag : UVCConst.ctControlCodes) {
				// Checked for each flag so a cancel stops the scan promptly; returning true skips
				// applyInfo.
				if (!isLoading()) {
					return true;
				}
			
				// Only the flag's low 26 bits must be set in the mask: for flag 0x4 and ctrls 0x6,
				// 0x6 & 0x4 is 0x4, which equals 0x4 & 0x3ffffff, so the entry is loaded.
				if ((ctrls & flag) == (flag & 0x3ffffff)) {
					try {
						// The flag is appended in decimal, matching the key collectCtrls writes.
						String json = prefs.getString("app_key_uvc_ctrl_funcinfo" + flag, "");
						FuncInfo info = gson.fromJson(json, GsonConst.TYPE_OF_FUNCINFO);
						if (info != null) {
							addFuncSetting(context, deviceId, deviceSettings, info, null);
						} else {
							Log.w(TAG, String.format(Locale.US, "failed to read FuncInfo:flag=%08x", flag));
							// A missing or unreadable entry only clears its bit locally, which can
							// make the final return true if every bit is dropped.
							ctrls = ctrls & ~flag;
						}
					} catch (Exception e) {
						Log.w(TAG, e);
						return true;
					}

				}
			}
		}
		
		// Processing-unit entries are read the same way, under their own key prefix and mask.
		long procs = prefs.getLong("app_key_supported_proc", 0);
		if (procs != 0) {
			for (int flag : UVCConst.puControlCodes) {
				if (!isLoading()) {
					return true;
				}
			
				if ((procs & flag) == (flag & 0x7fffffff)) {	// 0x7fffffffは最上位ビットを除外するためのキー値
					try {
						String json = prefs.getString("app_key_uvc_proc_funcinfo" + flag, "");
						FuncInfo info = gson.fromJson(json, GsonConst.TYPE_OF_FUNCINFO);
						if (info != null) {
							addFuncSetting(context, deviceId, deviceSettings, info, null);
						} else {
							Log.w(TAG, String.format(Locale.US, "failed to read FuncInfo:flag=%08x", flag));
							procs &= ~flag;
						}
					} catch (Exception e) {
						Log.w(TAG, e);
						return true;
					}


				}
			}
		}
		// Example: ctrls 0x4 whose only entry fails to read and procs 0 both end at zero, so true
		// is returned and a live query follows.
		return (ctrls == 0) && (procs == 0);
	}

	/**
	 * Reads each supported camera-control flag's current value, and its limits where available,
	 * from the opened sensor, adds a setting for it and caches its FuncInfo as JSON. Returns the
	 * supported mask with bits cleared for controls that have no function or whose read throws;
	 * throws InterruptedException when the load is cancelled.
	 */
	private long collectCtrls(Context context, int deviceId, List<DeviceSetting<?>> deviceSettings, UVCSensor sensor, SharedPreferences prefs) throws InterruptedException {
		Gson gson = new Gson();
		long supported = sensor.getSupportedCtrl();
		
		if (supported != 0) {
			for (int flag : UVCConst.ctControlCodes) {
				if (!isLoading()) {
					throw new InterruptedException();
				}
				if ((supported & flag) == (flag & 0x3ffffff)) {
					ICameraCtrlFunc func = UVCConst.getCtrlFunc(flag);
					if (func != null) {
						FuncMaxMinDef def = null;
						try {
							// A limits read that fails leaves def null, so addFuncSetting keeps
							// the FuncInfo's own range.
							def = func.getControlLimits(sensor);
						} catch (Exception e) {
							// keep default limits
						}
						try {
							int value = func.getControlValue(sensor);
							// When SensorConst has no FuncInfo the bit stays set although nothing
							// is cached, so a later cached load has no stored entry for it.
							FuncInfo info = SensorConst.getFuncInfo(flag);
							if (info != null) {	// controls without FuncInfo are skipped
								FuncInfo i = new FuncInfo(info);
								i.setValue(value);
								addFuncSetting(context,deviceId,deviceSettings, i,def);
								prefs.edit().putString("app_key_uvc_ctrl_funcinfo" +flag,gson.toJson(i,GsonConst.TYPE_OF_FUNCINFO)).apply();
							}
						} catch (Exception e) {
							// Any failure in reading the value, building the setting or caching it
							// drops the control from the returned mask.
							supported &= ~flag;
							Log.w(TAG, e);
						}
					} else {
						supported &= ~flag;
						Log.w(TAG, String.format(Locale.US, "getCameraCtrlFunc return null,key=0x%08x", flag));
					}
				}
			}
		}
		return supported;
	}

	/**
	 * Same as collectCtrls for the processing-unit flags, except that a failed control also sets
	 * bits 31 to 63 of the returned mask.
	 */
	private long collectProcs(Context context, int deviceId, List<DeviceSetting<?>> deviceSettings, UVCSensor sensor, SharedPreferences prefs) throws InterruptedException {
		Gson gson = new Gson();
		long supported = sensor.getSupportedProc();
			
		if (supported != 0) {
			for (int flag : UVCConst.puControlCodes) {
				if (!isLoading()) {
					throw new InterruptedException();
				}
				if ((supported & flag) == (flag & 0x7fffffff)) {	// 0x7fffffffは最上位ビットを除外するためのキー値
					ICameraCtrlFunc func = UVCConst.getCtrlFunc(flag);
					if (func != null) {
						FuncMaxMinDef def = null;
						try {
							def = func.getControlLimits(sensor);
						} catch (Exception e) {
							// keep default limits
						}
						try {
							int value = func.getControlValue(sensor);
							FuncInfo info = SensorConst.getFuncInfo(flag);
							if (info != null) {	// controls without FuncInfo are skipped
								FuncInfo i = new FuncInfo(info);
								i.setValue(value);
								addFuncSetting(context,deviceId,deviceSettings, i,def);
								prefs.edit().putString("app_key_uvc_proc_funcinfo" + flag,gson.toJson(i,GsonConst.TYPE_OF_FUNCINFO)).apply();
							}
						} catch (Exception e) {
							// & binds before |, so the flag is cleared and then the high bits are
							// set; supported 0x3 with flag 0x1 gives 0xffffffff80000002, non-zero
							// even if no control survived.
							supported = supported & ~flag | 0xffffffff80000000L;
							Log.w(TAG, e);
						}
					} else {
						supported = supported & ~flag | 0xffffffff80000000L;
						Log.w(TAG, String.format(Locale.US, "getCameraCtrlFunc return null,key=0x%08x", flag));
					}
				}
			}
		}
		return supported;
	}

	/**
	 * Turns one FuncInfo into a boolean, int or int-selector setting keyed by its code, then
	 * writes the setting's value back into the FuncInfo. Any other data type throws
	 * IllegalArgumentException, which callers catch to drop the control or abandon the cached
	 * load.
	 */
	private void addFuncSetting(final Context context,
		final int deviceKey, final List<DeviceSetting<?>> deviceSettings,
		final FuncInfo info, FuncMaxMinDef def) {

		// Sensor limits replace the FuncInfo's range before the INT branch reads min and max from
		// it.
		if (def != null) {
			info.setLimits(def);
		}

		DeviceSetting dsf = null;
		int value = info.current;
		// Code 0x1a gives the key app_key_uvc_setting-0000001a.
		String key = String.format(Locale.US, "%s-%08x", "app_key_uvc_setting", info.code);
		switch (info.dtype) {
		case BOOL: {
			 DeviceSettingBoolean b = new DeviceSettingBoolean(
					context,
					deviceKey,
					key,
					info.getCaption(context),
					null,
					(info.current != 0));
			 dsf = b;
			 value = b.getValue() ? 1 : 0;
		}
			break;
		case INT: {
			 DeviceSettingInt d = new DeviceSettingInt(
					context,
					deviceKey,
					key,
					info.getCaption(context),
					null,
					info.current);
			 dsf = d;
			 d.setRange(info.min, info.max);
			 value = d.getValue();
		}
			break;
		case INT_MAP: {
		 	DeviceSettingIntSelector i = new DeviceSettingIntSelector(
					context,
					deviceKey,
					key,
					info.getCaption(context),
					null,
					info.current);
		 	 dsf = i;
		 	 i.setValues(info.values);
			 value = i.getValue();
		}
			break;
		default:
			throw new IllegalArgumentException("unsupported data type:"+info.dtype);
		}
		// info receives the value each branch read back from its setting, not necessarily
		// info.current.
		info.setValue(value);
		dsf.initValue(context, dsf.getValue());
		deviceSettings.add(dsf);
	}

	/**
	 * Always added, whether or not camera settings were found. fps and bpp start enabled only if
	 * the H.264 switch's stored value is on when they are built.
	 */
	private DeviceInfo addH264Settings(final Context context, final DeviceInfo deviceInfo) {
		final int deviceKey = deviceInfo.getDeviceKey();
		final DeviceSetting<Boolean> setting = new DeviceSettingBoolean(
			context,
			deviceKey,
			"app_key_uvc_transcode_h264_enable",
			context.getString(R.string.setting_general_publish_h264),
			null,
			false);
		setting.setVisible(true);
		deviceInfo.addSetting(setting);
		final boolean enabled = setting.getValue();

		final DeviceSettingInt fps = new DeviceSettingInt(
			context,
			deviceKey,
			"app_key_uvc_transcode_h264_target_fps",
			context.getString(R.string.setting_general_publish_h264_fps),
			null,
			30);
		fps.setRange(1, 61);
		fps.setEnabled(enabled);
		fps.setVisible(true);
		deviceInfo.addSetting(fps);

		final DeviceSettingInt bpp = new DeviceSettingInt(
			context,
			deviceKey,
			"app_key_uvc_transcode_h264_target_bpp",
			context.getString(R.string.setting_general_publish_h264_bpp),
			null,
			context.getString(R.string.setting_general_publish_h264_bpp_fmt),
			15);
		// The upper bound follows AppConst.videoRatio: a ratio of 0.25 gives (int)25.0 + 1 = 26,
		// with 0.01 passed as the scale.
		bpp.setRangeWithScale(1, (int)(AppConst.videoRatio * 100) + 1, 0.01f);
		bpp.setEnabled(enabled);
		bpp.setVisible(true);
		deviceInfo.addSetting(bpp);

		// Only a DeviceInfoUVC carries a camera type, so only it gets the bandwidth factor; its
		// default is the CameraSettings factor in hundredths, so 1.5 becomes 150, within 0 to 300.
		if (deviceInfo instanceof DeviceInfoUVC) {
			final CameraType cameraType = ((DeviceInfoUVC)deviceInfo).getCameraType();
			final CameraSettings prefs = CameraSettings.getSettings(cameraType);
			final DeviceSettingInt bandwidthFactor = new DeviceSettingInt(
				context,
				deviceKey,
				"app_key_bandwidth_factor",
				context.getString(R.string.setting_uvc_bandwidth_factor),
				null,
				context.getString(R.string.setting_uvc_bandwidth_factor_format),
				(int)(prefs.bandwidthFactor * 100));
			bandwidthFactor.setRange(0, 300);
			bandwidthFactor.setVisible(true);
			deviceInfo.addSetting(bandwidthFactor);
		}

		return deviceInfo;
	}

	/**
	 * Opens the sensor, waits for its capabilities, then builds resolution and control settings
	 * and caches the two supported masks. Returns true with no sensor, no permission, or a cancel
	 * before settings are built, and false once the masks are stored. The sensor is stopped
	 * whenever the try block was entered, and a cancel during the control scan surfaces as
	 * InterruptedException.
	 */
	private boolean queryCameraSettings(Context context, int deviceId, List<DeviceSetting<?>> deviceSettings) throws InterruptedException {

		UVCSensor sensor = (UVCSensor) sensorService.getSensorById(deviceId);
		if (sensor != null && sensor.hasSensorPermission()) {
			try {
				sensor.prepareQuietly();
				sensor.updateCameraParams();
				// wait for updating camera params
				for (int i = 0; (i < 8) && isLoading() && (sensor.getSupportedCtrl() == 0) && (sensor.getSupportedProc() == 0); i++) {
					// wait must hold the sensor's monitor or it throws
					// IllegalMonitorStateException; it may also return early if the sensor is
					// notified.
					synchronized (sensor) {
						sensor.wait(100);
					}
					sensor.updateCameraParams();
				}
				// A cancel during the wait returns true before anything is cached.
				if (!isLoading()) return true;
				SharedPreferences prefs = AppConst.getPrefsById(context, deviceId);

				// Resolutions go first so the list order matches the cached path: resolution,
				// frame rate, then controls.
				addResolutionSettings(context, deviceId, deviceSettings, sensor, prefs);

				long ctrls = collectCtrls(context, deviceId, deviceSettings, sensor, prefs);
				// Both masks are stored after the scan, so the next run takes the cached path
				// whenever either is non-zero.
				long procs = collectProcs(context, deviceId, deviceSettings, sensor, prefs);

				// cache supported settings
				prefs.edit().putLong("app_key_supported_ctrl", ctrls).putLong("app_key_supported_proc", procs).apply();
			} finally {
				sensor.stopSensorQuietly();
			}
		} else {
			Log.w(TAG,"onExecute:failed to get UVCSensor or has no permission");
			return true;
		}
		return false;
	}

	/**
	 * Picks the last constructor argument from the sensor: 1 with frame-rate control, else 2 with
	 * the flag quirk, else 0. Caches the filtered size list as JSON for loadCachedSettings, then
	 * adds the resolution and frame-rate settings.
	 */
	private void addResolutionSettings(Context context, int deviceId, List<DeviceSetting<?>> deviceSettings, UVCSensor sensor, SharedPreferences prefs) {
		Gson gson = new Gson();
		int frameArrangeMode = sensor.supportsFrameRateControl() ? 1
				: (sensor.hasFlagQuirk()? 2 : 0);
		// add resolution settings
		List<Size> sizes = sensor.getSupportedSizeList();
		sizes = UVCConst.filterSupportedSizes(sizes);
		prefs.edit().putString("app_key_uvc_resolution_supported", gson.toJson(sizes, GsonConst.TYPE_OF_SIZE_LIST)).apply();
		DeviceSettingResolution settingRes = new DeviceSettingResolution(
				context,
				deviceId,
				"app_key_uvc_resolution",
				context.getString(R.string.setting_uvc_resolutions),
				null,
				frameArrangeMode);
		settingRes.setSizes(sizes);
		settingRes.setVisible(true);
		deviceSettings.add(settingRes);
		// add setting for current frame rate
		DeviceSetting<Size> settingFps = new DeviceSettingFrameRate(
				context,
				deviceId,
				"app_key_uvc_current_size",
				context.getString(R.string.setting_uvc_framerate),
				null,
				settingRes.getSelectedSize());
		settingFps.setVisible(true);
		settingFps.setDivided(true);
		deviceSettings.add(settingFps);
	}

}
