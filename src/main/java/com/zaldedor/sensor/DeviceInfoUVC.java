/*
 * Describes one USB video camera as a DeviceInfo of type VIDEO, adding a camera type and two flags
 * exposed by getters. The constructor derives them from the UsbDevice through CameraConst and the
 * display name; a later name change, through isNameChanged or parseDescriptor, recomputes all
 * three from the camera type. copyFrom, hasSameState and writeToParcel carry the three fields with
 * the base state.
 */
package com.zaldedor.sensor;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.text.TextUtils;

import lib.common.utils.Bootstrap;

import com.serenegiant.usb.e;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoUVC extends DeviceInfo {

	private CameraType cameraType;
	private boolean ctrlFlag;
	private boolean procFlag;

	@TargetApi(21)
	public DeviceInfoUVC(final UsbDevice device) {
		// The serial number is passed only on API 21 or later, where UsbDevice.getSerialNumber
		// exists; otherwise null.
		super(SensorType.VIDEO, e.a(device, true),
			CameraConst.getDeviceName(device), Bootstrap.isLollipop() ? device.getSerialNumber() : null);
		ctrlFlag = CameraConst.isCompatibleCamera(getDeviceKey(), device);
		procFlag = CameraConst.isPreferredCamera(getDeviceKey(), device);
		cameraType = CameraType.fromLabel(getDisplayName());
	}

	/**
	 * カメラの種類を返す
	 */
	public CameraType getCameraType() {
		return cameraType;
	}

	/**
	 * カメラコントロールをサポートしているかどうかを返す
	 */
	public boolean isCtrlSupported() {
		return ctrlFlag;
	}

	/**
	 * 画像処理をサポートしているかどうかを返す
	 */
	public boolean isProcSupported() {
		return procFlag;
	}

	@Override
	protected void copyFrom(final SensorStatus src) {
		super.copyFrom(src);
		if (src instanceof DeviceInfoUVC) {
			final DeviceInfoUVC sync = (DeviceInfoUVC)src;
			ctrlFlag = sync.ctrlFlag;
			procFlag = sync.procFlag;
			cameraType = sync.cameraType;
		}
	}

	@Override
	protected boolean hasSameState(final SensorStatus src) {
		// An object that is not a DeviceInfoUVC never counts as the same state.
		return super.hasSameState(src)
			&& (src instanceof DeviceInfoUVC)
			&& (ctrlFlag == ((DeviceInfoUVC)src).ctrlFlag)
			&& (procFlag == ((DeviceInfoUVC)src).procFlag)
			&& (cameraType == ((DeviceInfoUVC)src).cameraType);
	}

	/**
	 * 名前を取得して変更されたか確認
	 */
	@Override
	protected boolean isNameChanged(final String name) {
		// Type and flags are replaced whenever any differs; the result is true if the base check
		// or this comparison finds a change.
		boolean result = super.isNameChanged(name);

		final CameraType type = CameraType.fromLabel(name);
		final boolean ctrl = type.hasIdAbove1000();
		final boolean proc = type.hasIdAbove2000();

		// カメラの種類が変更されていたら
		if ((cameraType != type)
			|| (ctrl != ctrlFlag)
			|| (proc != procFlag)) {

			result = true;
			cameraType = type;
			ctrlFlag = ctrl;
			procFlag = proc;
		}
		return result;
	}

	public void parseDescriptor(final String device_descriptor) {
		// Cleared before any check, so an empty or malformed descriptor leaves both false.
		ctrlFlag = false;
		procFlag = false;
		if (TextUtils.isEmpty(device_descriptor)) {
			throw new IllegalArgumentException("unexpectedly descriptor is null/empty");
		}
		try {
			final JSONObject desc = new JSONObject(device_descriptor);
			final JSONObject device = desc.getJSONObject("Device Descriptor");
			final int idVendor = device.getInt("idVendor");
			// Descriptors from any other vendor return without touching the name or type.
			final boolean isValid = (idVendor == 1443)
				|| (idVendor == 3141)
				|| (idVendor == 1287);
			if (isValid) {
				final String product = device.optString("iProduct");
				if (isNameChanged(product)) {
					notifyChangedSoon();
				}
				if (cameraType == CameraType.UNKNOWN) {
					throw new IllegalArgumentException("could't specify camera type");
				}
			}
		} catch (final JSONException e) {
			throw new IllegalArgumentException("unexpected descriptor format", e);
		}
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		// These follow the base fields in this order and must be read back the same way.
		dest.writeInt(ctrlFlag ? 1 : 0);
		dest.writeInt(procFlag ? 1 : 0);
		dest.writeInt(cameraType.getId());
	}

}
