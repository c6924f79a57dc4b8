/*
 * Stand-in for the camera library's UVC camera (UVCPipeline), written from its callers (UVCPipelineEx,
 * UVCSensor): the USB camera and the head of the frame pipeline. The camera itself is the native
 * stand-in in stubs/native/uvc: open() connects it to the input file that the setting
 * UVC_STANDIN_INPUT names (an environment variable, or a system property of that name, which wins),
 * MJPEG (concatenated JPEG frames) or H.264 Annex-B; its one size is the one of that input, its frame
 * rates a fixed list. start() plays the input in a loop at the frame rate set, into the stage set by
 * setPipeline. Each UVC control keeps a value with its range and default, with support bits as a
 * UVC camera reports them. The int controls' get/set/default are UVCPipelineEx's; this class has the
 * rest of ICameraControl.
 */
package com.serenegiant.usb.uvc;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.serenegiant.camera.FuncMaxMinDef;
import com.serenegiant.camera.ICameraControl;
import com.serenegiant.camera.Size;
import com.serenegiant.usb.c_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class UVCPipeline extends IPipeline implements ICameraControl {
	/** The setting that names the camera's input file. */
	public static final String INPUT = "UVC_STANDIN_INPUT";

	private final List<PreviewMode> mPreviewModes;
	private c_2.i mDevice;
	private List<Size> mSizes;
	private Size mCurrentSize;

	protected long mControlSupports;
	protected long mProcSupports;

	protected int mAnalogVideoStandardDef;
	protected int mBacklightCompMin, mBacklightCompMax, mBacklightCompDef;
	protected int mBrightnessDef;
	protected int mContrastDef;
	protected int mMultiplierDef;
	protected int mMultiplierLimitDef;
	protected int mExposureDef;
	protected int mExposureRelDef;
	protected int mExposurePriorityDef;
	protected int mFocusDef;
	protected int mFocusRelDef;
	protected int mIrisDef;
	protected int mIrisRelDef;
	protected int mGainDef;
	protected int mGammaDef;
	protected int mHueDef;
	protected int mPanDef;
	protected int mPanRelDef;
	protected int mPowerlineFrequencyDef;
	protected int mRollDef;
	protected int mRollRelDef;
	protected int mSaturationDef;
	protected int mSharpnessDef;
	protected int mTiltDef;
	protected int mTiltRelDef;
	protected int mWhiteBlanceDef;
	protected int mWhiteBlanceCompoBlueDef;
	protected int mWhiteBlanceCompoRedDef;
	protected int mZoomDef;
	protected int mZoomRelDef;

	/** previewModes: the modes whose sizes getSupportedSizeList lists, null for all. */
	public UVCPipeline(final Context context, final PreviewMode[] previewModes) {
		super(100);
		mPreviewModes = previewModes != null ? Arrays.asList(previewModes) : null;
		mNativePtr = nativeCreate();
	}

	public void open(final c_2.i pair, final int index, final int width, final int height) throws IOException {
		open(pair, index, width, height, 0, 0);
	}

	public void open(final c_2.i pair, final int index, final int width, final int height, final int min_fps) throws IOException {
		open(pair, index, width, height, min_fps, 0);
	}

	/**
	 * Connects the camera of the opened USB device and selects its first size at its highest frame
	 * rate. The camera has one size, so the numbers are not used (UVCSensor passes queue-like
	 * numbers here, not a size).
	 */
	public synchronized void open(final c_2.i pair, final int index, final int width, final int height,
		final int min_fps, final int max_fps) throws IOException {

		if ((mNativePtr == 0) || (pair.b() == null)) {
			throw new IOException("already released or device not open");
		}
		final String input = System.getProperty(INPUT, System.getenv(INPUT));
		final int result = nativeConnect(mNativePtr, pair.getFileDescriptor(), input);
		if (result != 0) {
			throw new IOException("could not open camera input " + input + ", err=" + result);
		}
		mDevice = pair;
		updateCameraParams();
		mSizes = parseSizes(nativeGetSupportedSize(mNativePtr));
		final Size first = mSizes.get(0);
		setVideoSize(PreviewPipeline.getPreviewMode(first.frameType), first.width, first.height, 0, Float.MAX_VALUE, 1.0f);
	}

	private static List<Size> parseSizes(final String json) throws IOException {
		final List<Size> result = new ArrayList<>();
		try {
			final JSONArray formats = new JSONObject(json).getJSONArray("formats");
			for (int i = 0; i < formats.length(); i++) {
				final JSONObject format = formats.getJSONObject(i);
				final JSONArray sizes = format.getJSONArray("size");
				for (int j = 0; j < sizes.length(); j++) {
					final String[] wh = sizes.getString(j).split("x");
					final Size size = new Size(format.getInt("frame_type"), j, Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
					final JSONArray rates = format.getJSONArray("frameRate").getJSONArray(j);
					size.fps = new float[rates.length()];
					for (int k = 0; k < size.fps.length; k++) {
						size.fps[k] = (float)rates.getDouble(k);
					}
					result.add(size);
				}
			}
		} catch (final JSONException e) {
			throw new IOException(e);
		}
		return result;
	}

	protected synchronized void checkNativeReady() {
		if ((mNativePtr == 0) || (mDevice == null)) {
			throw new IllegalStateException("camera is not open");
		}
	}

	public synchronized boolean isConnected() {
		return (mNativePtr != 0) && (mDevice != null);
	}

	/** Reads the support bits of the camera's controls again. */
	public synchronized void updateCameraParams() {
		checkNativeReady();
		mControlSupports = nativeGetCtrlSupports(mNativePtr);
		mProcSupports = nativeGetProcSupports(mNativePtr);
	}

	/** The device descriptor as JSON: {"Device Descriptor": {idVendor, idProduct, iManufacturer, iProduct}}. */
	public synchronized String getDescriptor() {
		checkNativeReady();
		final UsbDevice device = mDevice.getDevice();
		try {
			final JSONObject desc = new JSONObject()
				.put("idVendor", device.getVendorId())
				.put("idProduct", device.getProductId())
				.put("iManufacturer", device.getManufacturerName())
				.put("iProduct", device.getProductName());
			return new JSONObject().put("Device Descriptor", desc).toString();
		} catch (final JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The formats as JSON: {"formats": [{"frame_type", "default" (size index), "size": ["WxH", ...],
	 * "frameRate": [["30.0", ...] per size]}]}.
	 */
	public synchronized String getSupportedSizeString() {
		checkNativeReady();
		return nativeGetSupportedSize(mNativePtr);
	}

	/** The sizes of the preview modes given to the constructor. */
	public synchronized List<Size> getSupportedSizeList() {
		checkNativeReady();
		final List<Size> result = new ArrayList<>();
		for (final Size size : mSizes) {
			if ((mPreviewModes == null) || mPreviewModes.contains(PreviewPipeline.getPreviewMode(size.frameType))) {
				result.add(new Size(size));
			}
		}
		return result;
	}

	/** The first size of the mode at least minWidth x minHeight, or null. */
	public synchronized Size findVideoSize(final PreviewMode mode, final int minWidth, final int minHeight) {
		checkNativeReady();
		for (final Size size : mSizes) {
			if ((PreviewPipeline.getPreviewMode(size.frameType) == mode)
				&& (size.width >= minWidth) && (size.height >= minHeight)) {
				return new Size(size);
			}
		}
		return null;
	}

	/**
	 * Selects the size width x height of the mode at its highest frame rate within
	 * [minFps, maxFps]; throws IllegalArgumentException when there is none. The stand-in has no
	 * bandwidth to share, so bandwidthFactor is not used.
	 */
	public synchronized void setVideoSize(final PreviewMode mode, final int width, final int height,
		final float minFps, final float maxFps, final float bandwidthFactor) {

		checkNativeReady();
		for (final Size size : mSizes) {
			if ((PreviewPipeline.getPreviewMode(size.frameType) == mode) && (size.width == width) && (size.height == height)) {
				int best = -1;
				for (int i = 0; i < size.fps.length; i++) {
					if ((size.fps[i] >= minFps) && (size.fps[i] <= maxFps) && ((best < 0) || (size.fps[i] > size.fps[best]))) {
						best = i;
					}
				}
				if (best >= 0) {
					final int result = nativeSetVideoSize(mNativePtr, size.frameType, width, height, size.fps[best]);
					if (result != 0) {
						throw new IllegalArgumentException("err=" + result);
					}
					mCurrentSize = new Size(size);
					mCurrentSize.frameIntervalIndex = best;
					return;
				}
			}
		}
		throw new IllegalArgumentException("unsupported size " + width + "x" + height + "@" + minFps + "-" + maxFps + " for " + mode);
	}

	public synchronized Size getCurrentVideoSize() {
		return mCurrentSize != null ? new Size(mCurrentSize) : null;
	}

	public synchronized PreviewMode getCurrentPreviewMode() {
		return PreviewPipeline.getPreviewMode(getCurrentRawFrameType());
	}

	public synchronized int getCurrentRawFrameType() {
		return mCurrentSize != null ? mCurrentSize.frameType : IUVCCamera.RAW_FRAME_UNKNOWN;
	}

	@Override
	public int getState() {
		return nativeGetState(mNativePtr);
	}

	@Override
	public synchronized void setPipeline(final IPipeline pipeline) {
		if (nativeSetPipeline(mNativePtr, pipeline) != 0) {
			throw new IllegalStateException("already released");
		}
	}

	/** Starts playing the input into the next stage. */
	@Override
	public synchronized void start() {
		checkNativeReady();
		final int result = nativeStart(mNativePtr);
		if (result != 0) {
			throw new IllegalStateException("err=" + result);
		}
	}

	@Override
	public synchronized void stop() {
		nativeStop(mNativePtr);
	}

	/** Stops and frees the camera; the USB device stays open for its owner to close. */
	@Override
	public synchronized void release() {
		nativeDestroy(mNativePtr);
		mNativePtr = 0;
		mDevice = null;
	}

	@Override
	public boolean checkSupportFlag(final long flag) {
		// processing unit flags carry bit 31, camera terminal flags do not
		if ((flag & 0x80000000L) != 0) {
			return (mProcSupports & flag & 0x7fffffffL) == (flag & 0x7fffffffL);
		}
		return (mControlSupports & flag) == flag;
	}

	@Override
	public long getSupportedCtrl() {
		return mControlSupports;
	}

	@Override
	public long getSupportedProc() {
		return mProcSupports;
	}

	private synchronized int get(final String name) {
		checkNativeReady();
		return nativeGetCtrl(mNativePtr, name);
	}

	private synchronized int set(final String name, final int value) {
		checkNativeReady();
		final int result = nativeSetCtrl(mNativePtr, name, value);
		if (result != 0) {
			throw new IllegalArgumentException("err=" + result);
		}
		return get(name);
	}

	private synchronized FuncMaxMinDef info(final String name) {
		checkNativeReady();
		final int[] v = nativeGetCtrlInfo(mNativePtr, name);
		if (v == null) {
			throw new IllegalArgumentException("unknown control " + name);
		}
		return new FuncMaxMinDef(v[0], v[1], v[2], v[3]);
	}

	@Override public boolean getAnalogVideoLockState() { return get("AnalogVideoLockState") != 0; }
	@Override public boolean getAnalogVideoLockStateDef() { return info("AnalogVideoLockState").defValue != 0; }
	@Override public boolean setAnalogVideoLockState(final boolean state) { return set("AnalogVideoLockState", state ? 1 : 0) != 0; }
	@Override public boolean resetAnalogVideoLockState() { return setAnalogVideoLockState(getAnalogVideoLockStateDef()); }
	@Override public FuncMaxMinDef getAnalogVideoLockStateInfo() { return info("AnalogVideoLockState"); }

	@Override public boolean getAutoContrast() { return get("AutoContrast") != 0; }
	@Override public boolean getAutoContrastDef() { return info("AutoContrast").defValue != 0; }
	@Override public boolean setAutoContrast(final boolean state) { return set("AutoContrast", state ? 1 : 0) != 0; }
	@Override public boolean resetAutoContrast() { return setAutoContrast(getAutoContrastDef()); }
	@Override public FuncMaxMinDef getAutoContrastInfo() { return info("AutoContrast"); }

	@Override public boolean getAutoFocus() { return get("AutoFocus") != 0; }
	@Override public boolean getAutoFocusDef() { return info("AutoFocus").defValue != 0; }
	@Override public boolean setAutoFocus(final boolean state) { return set("AutoFocus", state ? 1 : 0) != 0; }
	@Override public boolean resetAutoFocus() { return setAutoFocus(getAutoFocusDef()); }
	@Override public FuncMaxMinDef getAutoFocusInfo() { return info("AutoFocus"); }

	@Override public boolean getAutoHue() { return get("AutoHue") != 0; }
	@Override public boolean getAutoHueDef() { return info("AutoHue").defValue != 0; }
	@Override public boolean setAutoHue(final boolean state) { return set("AutoHue", state ? 1 : 0) != 0; }
	@Override public boolean resetAutoHue() { return setAutoHue(getAutoHueDef()); }
	@Override public FuncMaxMinDef getAutoHueInfo() { return info("AutoHue"); }

	@Override public boolean getAutoWhiteBlance() { return get("AutoWhiteBlance") != 0; }
	@Override public boolean getAutoWhiteBlanceDef() { return info("AutoWhiteBlance").defValue != 0; }
	@Override public boolean setAutoWhiteBlance(final boolean state) { return set("AutoWhiteBlance", state ? 1 : 0) != 0; }
	@Override public boolean resetAutoWhiteBlance() { return setAutoWhiteBlance(getAutoWhiteBlanceDef()); }
	@Override public FuncMaxMinDef getAutoWhiteBlanceInfo() { return info("AutoWhiteBlance"); }

	@Override public boolean getAutoWhiteBlanceCompo() { return get("AutoWhiteBlanceCompo") != 0; }
	@Override public boolean getAutoWhiteBlanceCompoDef() { return info("AutoWhiteBlanceCompo").defValue != 0; }
	@Override public boolean setAutoWhiteBlanceCompo(final boolean state) { return set("AutoWhiteBlanceCompo", state ? 1 : 0) != 0; }
	@Override public boolean resetAutoWhiteBlanceCompo() { return setAutoWhiteBlanceCompo(getAutoWhiteBlanceCompoDef()); }
	@Override public FuncMaxMinDef getAutoWhiteBlanceCompoInfo() { return info("AutoWhiteBlanceCompo"); }

	@Override public boolean getPrivacy() { return get("Privacy") != 0; }
	@Override public boolean getPrivacyDef() { return info("Privacy").defValue != 0; }
	@Override public boolean setPrivacy(final boolean state) { return set("Privacy", state ? 1 : 0) != 0; }
	@Override public boolean resetPrivacy() { return setPrivacy(getPrivacyDef()); }
	@Override public FuncMaxMinDef getPrivacyInfo() { return info("Privacy"); }

	@Override public boolean getScanningMode() { return get("ScanningMode") != 0; }
	@Override public boolean getScanningModeDef() { return info("ScanningMode").defValue != 0; }
	@Override public boolean setScanningMode(final boolean state) { return set("ScanningMode", state ? 1 : 0) != 0; }
	@Override public boolean resetScanningMode() { return setScanningMode(getScanningModeDef()); }
	@Override public FuncMaxMinDef getScanningModeInfo() { return info("ScanningMode"); }

	@Override public int getExposureMode() { return get("ExposureMode"); }
	@Override public int getExposureModeDef() { return info("ExposureMode").defValue; }
	@Override public int setExposureMode(final int value) { return set("ExposureMode", value); }
	@Override public int resetExposureMode() { return setExposureMode(getExposureModeDef()); }
	@Override public FuncMaxMinDef getExposureModeInfo() { return info("ExposureMode"); }

	@Override public int resetAnalogVideoStandard() { return setAnalogVideoStandard(getAnalogVideoStandardDef()); }
	@Override public int resetBacklightComp() { return setBacklightComp(getBacklightCompDef()); }
	@Override public int resetBrightness() { return setBrightness(getBrightnessDef()); }
	@Override public int resetContrast() { return setContrast(getContrastDef()); }
	@Override public int resetDigitalMultiplier() { return setDigitalMultiplier(getDigitalMultiplierDef()); }
	@Override public int resetDigitalMultiplierLimit() { return setDigitalMultiplierLimit(getDigitalMultiplierLimitDef()); }
	@Override public int resetExposure() { return setExposure(getExposureDef()); }
	@Override public int resetExposureRel() { return setExposureRel(getExposureRelDef()); }
	@Override public int resetExposurePriority() { return setExposurePriority(getExposurePriorityDef()); }
	@Override public int resetFocus() { return setFocus(getFocusDef()); }
	@Override public int resetFocusRel() { return setFocusRel(getFocusRelDef()); }
	@Override public int resetIris() { return setIris(getIrisDef()); }
	@Override public int resetIrisRel() { return setIrisRel(getIrisRelDef()); }
	@Override public int resetGain() { return setGain(getGainDef()); }
	@Override public int resetGamma() { return setGamma(getGammaDef()); }
	@Override public int resetHue() { return setHue(getHueDef()); }
	@Override public int resetPan() { return setPan(getPanDef()); }
	@Override public int resetPanRel() { return setPanRel(getPanRelDef(), 0); }
	@Override public int resetPowerlineFrequency() { return setPowerlineFrequency(getPowerlineFrequencyDef()); }
	@Override public int resetRoll() { return setRoll(getRollDef()); }
	@Override public int resetRollRel() { return setRollRel(getRollRelDef(), 0); }
	@Override public int resetSaturation() { return setSaturation(getSaturationDef()); }
	@Override public int resetSharpness() { return setSharpness(getSharpnessDef()); }
	@Override public int resetTilt() { return setTilt(getTiltDef()); }
	@Override public int resetTiltRel() { return setTiltRel(getTiltRelDef(), 0); }
	@Override public int resetWhiteBlance() { return setWhiteBlance(getWhiteBlanceDef()); }
	@Override public int resetWhiteBlanceCompo() { return setWhiteBlanceCompo(getWhiteBlanceCompoDef()); }
	@Override public int resetZoom() { return setZoom(getZoomDef()); }
	@Override public int resetZoomRel() { return setZoomRel(getZoomRelDef(), false); }
	@Override public int resetPanTilt() { return setPanTilt(getPanDef(), getTiltDef()); }
	@Override public FuncMaxMinDef getAnalogVideoStandardInfo() { return info("AnalogVideoStandard"); }
	@Override public FuncMaxMinDef getBrightnessInfo() { return info("Brightness"); }
	@Override public FuncMaxMinDef getContrastInfo() { return info("Contrast"); }
	@Override public FuncMaxMinDef getDigitalMultiplierInfo() { return info("DigitalMultiplier"); }
	@Override public FuncMaxMinDef getDigitalMultiplierLimitInfo() { return info("DigitalMultiplierLimit"); }
	@Override public FuncMaxMinDef getExposureInfo() { return info("Exposure"); }
	@Override public FuncMaxMinDef getExposurePriorityInfo() { return info("ExposurePriority"); }
	@Override public FuncMaxMinDef getFocusInfo() { return info("Focus"); }
	@Override public FuncMaxMinDef getIrisInfo() { return info("Iris"); }
	@Override public FuncMaxMinDef getGainInfo() { return info("Gain"); }
	@Override public FuncMaxMinDef getGammaInfo() { return info("Gamma"); }
	@Override public FuncMaxMinDef getHueInfo() { return info("Hue"); }
	@Override public FuncMaxMinDef getPanInfo() { return info("Pan"); }
	@Override public FuncMaxMinDef getPowerlineFrequencyInfo() { return info("PowerlineFrequency"); }
	@Override public FuncMaxMinDef getRollInfo() { return info("Roll"); }
	@Override public FuncMaxMinDef getSaturationInfo() { return info("Saturation"); }
	@Override public FuncMaxMinDef getSharpnessInfo() { return info("Sharpness"); }
	@Override public FuncMaxMinDef getTiltInfo() { return info("Tilt"); }
	@Override public FuncMaxMinDef getWhiteBlanceInfo() { return info("WhiteBlance"); }
	@Override public FuncMaxMinDef getWhiteBlanceCompoInfo() { return info("WhiteBlanceCompo"); }
	@Override public FuncMaxMinDef getZoomInfo() { return info("Zoom"); }

	private native long nativeCreate();
	private static native void nativeDestroy(long id_native);
	private static native int nativeGetState(long id_native);
	private static native int nativeConnect(long id_native, int fd, String input);
	private static native String nativeGetSupportedSize(long id_native);
	private static native int nativeSetVideoSize(long id_native, int frameType, int width, int height, float fps);
	private static native int nativeSetPipeline(long id_native, IPipeline pipeline);
	private static native int nativeStart(long id_native);
	private static native int nativeStop(long id_native);
	private static native long nativeGetCtrlSupports(long id_native);
	private static native long nativeGetProcSupports(long id_native);
	private static native int nativeGetCtrl(long id_native, String name);
	private static native int nativeSetCtrl(long id_native, String name, int value);
	/** {min, max, def, cur} of the control, null for an unknown name. */
	private static native int[] nativeGetCtrlInfo(long id_native, String name);

	// per-control natives of UVCPipelineEx; each Update*Limit fills the control's m*Min/Max/Def it finds

	protected static native int nativeSetAnalogVideoStandard(long id_native, int value);
	protected static native int nativeGetAnalogVideoStandard(long id_native);
	protected native int nativeUpdateAnalogVideoStandardLimit(long id_native);
	protected static native int nativeSetBacklightComp(long id_native, int value);
	protected static native int nativeGetBacklightComp(long id_native);
	protected native int nativeUpdateBacklightCompLimit(long id_native);
	protected static native int nativeSetBrightness(long id_native, int value);
	protected static native int nativeGetBrightness(long id_native);
	protected native int nativeUpdateBrightnessLimit(long id_native);
	protected static native int nativeSetContrast(long id_native, int value);
	protected static native int nativeGetContrast(long id_native);
	protected native int nativeUpdateContrastLimit(long id_native);
	protected static native int nativeSetDigitalMultiplier(long id_native, int value);
	protected static native int nativeGetDigitalMultiplier(long id_native);
	protected native int nativeUpdateDigitalMultiplierLimit(long id_native);
	protected static native int nativeSetDigitalMultiplierLimit(long id_native, int value);
	protected static native int nativeGetDigitalMultiplierLimit(long id_native);
	protected native int nativeUpdateDigitalMultiplierLimitLimit(long id_native);
	protected static native int nativeSetExposure(long id_native, int value);
	protected static native int nativeGetExposure(long id_native);
	protected native int nativeUpdateExposureLimit(long id_native);
	protected static native int nativeSetExposureRel(long id_native, int value);
	protected static native int nativeGetExposureRel(long id_native);
	protected native int nativeUpdateExposureRelLimit(long id_native);
	protected static native int nativeSetExposurePriority(long id_native, int value);
	protected static native int nativeGetExposurePriority(long id_native);
	protected native int nativeUpdateExposurePriorityLimit(long id_native);
	protected static native int nativeSetFocus(long id_native, int value);
	protected static native int nativeGetFocus(long id_native);
	protected native int nativeUpdateFocusLimit(long id_native);
	protected static native int nativeSetFocusRel(long id_native, int value);
	protected static native int nativeGetFocusRel(long id_native);
	protected native int nativeUpdateFocusRelLimit(long id_native);
	protected static native int nativeSetIris(long id_native, int value);
	protected static native int nativeGetIris(long id_native);
	protected native int nativeUpdateIrisLimit(long id_native);
	protected static native int nativeSetIrisRel(long id_native, int value);
	protected static native int nativeGetIrisRel(long id_native);
	protected native int nativeUpdateIrisRelLimit(long id_native);
	protected static native int nativeSetGain(long id_native, int value);
	protected static native int nativeGetGain(long id_native);
	protected native int nativeUpdateGainLimit(long id_native);
	protected static native int nativeSetGamma(long id_native, int value);
	protected static native int nativeGetGamma(long id_native);
	protected native int nativeUpdateGammaLimit(long id_native);
	protected static native int nativeSetHue(long id_native, int value);
	protected static native int nativeGetHue(long id_native);
	protected native int nativeUpdateHueLimit(long id_native);
	protected static native int nativeSetPan(long id_native, int value);
	protected static native int nativeGetPan(long id_native);
	protected native int nativeUpdatePanLimit(long id_native);
	protected static native int nativeSetPanRel(long id_native, int direction, int step);
	protected static native int nativeGetPanRel(long id_native);
	protected native int nativeUpdatePanRelLimit(long id_native);
	protected static native int nativeSetPowerlineFrequency(long id_native, int value);
	protected static native int nativeGetPowerlineFrequency(long id_native);
	protected native int nativeUpdatePowerlineFrequencyLimit(long id_native);
	protected static native int nativeSetRoll(long id_native, int value);
	protected static native int nativeGetRoll(long id_native);
	protected native int nativeUpdateRollLimit(long id_native);
	protected static native int nativeSetRollRel(long id_native, int direction, int step);
	protected static native int nativeGetRollRel(long id_native);
	protected native int nativeUpdateRollRelLimit(long id_native);
	protected static native int nativeSetSaturation(long id_native, int value);
	protected static native int nativeGetSaturation(long id_native);
	protected native int nativeUpdateSaturationLimit(long id_native);
	protected static native int nativeSetSharpness(long id_native, int value);
	protected static native int nativeGetSharpness(long id_native);
	protected native int nativeUpdateSharpnessLimit(long id_native);
	protected static native int nativeSetTilt(long id_native, int value);
	protected static native int nativeGetTilt(long id_native);
	protected native int nativeUpdateTiltLimit(long id_native);
	protected static native int nativeSetTiltRel(long id_native, int direction, int step);
	protected static native int nativeGetTiltRel(long id_native);
	protected native int nativeUpdateTiltRelLimit(long id_native);
	protected static native int nativeSetWhiteBlance(long id_native, int value);
	protected static native int nativeGetWhiteBlance(long id_native);
	protected native int nativeUpdateWhiteBlanceLimit(long id_native);
	protected static native int nativeSetWhiteBlanceCompo(long id_native, int value);
	protected static native int nativeGetWhiteBlanceCompo(long id_native);
	protected native int nativeUpdateWhiteBlanceCompoLimit(long id_native);
	protected static native int nativeSetZoom(long id_native, int value);
	protected static native int nativeGetZoom(long id_native);
	protected native int nativeUpdateZoomLimit(long id_native);
	protected static native int nativeSetZoomRel(long id_native, int value);
	protected static native int nativeGetZoomRel(long id_native);
	protected native int nativeUpdateZoomRelLimit(long id_native);
	protected static native int nativeSetPanTilt(long id_native, int pan, int tilt);
	protected static native long nativeGetPanTilt(long id_native);
	protected native int nativeUpdatePanTiltLimit(long id_native);
}
