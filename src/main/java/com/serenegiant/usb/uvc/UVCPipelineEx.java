/*
 * Extends UVCPipeline with a layer of UVC camera image controls, such as brightness, exposure,
 * focus, pan/tilt, zoom and white balance, where each control is a native call that takes the
 * handle in mNativePtr. Setters send the requested value to native code and turn any nonzero
 * status into an IllegalArgumentException carrying that status. They then return the value read
 * back by the matching getter. Plain getters return the native reading as it comes, while the
 * ...Def getters first run the control's native limit update and then return a default held in a
 * field. Every native-backed method calls checkNativeReady before touching mNativePtr, and the
 * constructor and open overloads forward to UVCPipeline unchanged.
 */
package com.serenegiant.usb.uvc;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.serenegiant.camera.FuncMaxMinDef;
import com.serenegiant.usb.c_2;

import java.io.IOException;

public class UVCPipelineEx extends UVCPipeline {


	/**
	 * Passes context and the nullable previewModes array straight to UVCPipeline and stores
	 * nothing of its own.
	 */
	public UVCPipelineEx(@NonNull final Context context, @Nullable final PreviewMode[] previewModes) {
		super(context, previewModes);
	}

	/**
	 * Size-only overload that forwards pair, index, width and height to the superclass with no
	 * added behavior, so any frame-rate handling is what UVCPipeline applies.
	 */
	@Override
	public void open(@NonNull final c_2.i pair,
		final int index,
		final int width, final int height) throws IOException {

		super.open(pair, index, width, height);
	}

	/**
	 * Forwards the minimum frame rate along with the size and adds nothing of its own.
	 */
	@Override
	public void open(@NonNull final c_2.i pair,
		final int index,
		final int width, final int height, final int min_fps) throws IOException {
		
		super.open(pair, index, width, height, min_fps);
	}

	/**
	 * Forwards both frame-rate bounds unchanged, so range checks on min_fps and max_fps, if any,
	 * happen in the superclass.
	 */
	@Override
	public void open(@NonNull final c_2.i pair,
		final int index,
		final int width, final int height, final int min_fps, final int max_fps) throws IOException {
		
		super.open(pair, index, width, height, min_fps, max_fps);
	}

    /**
     * Returns mControlSupports unchanged; no code in this class writes it, so its content depends
     * entirely on the superclass.
     */
    public long getControlSupports() {
        return mControlSupports;
    }

    /**
     * Returns mProcSupports unchanged; like mControlSupports, it is only read here.
     */
    public long getProcSupports() {
        return mProcSupports;
    }

//--------------------------------------------------------------------------------
// カメラの各機能 (setter)
//--------------------------------------------------------------------------------
	/** Analog Video Standard */
	@Override
	public synchronized int setAnalogVideoStandard(final int standard) {
		// The readiness check runs before mNativePtr is passed to native code, and every setter
		// and getter below follows the same order.
		checkNativeReady();
		final int result = nativeSetAnalogVideoStandard(mNativePtr, standard);
		// Zero means success. Any other status stops the method before the read-back, so a
		// rejected value never produces a return. For example, a status of 5 throws
		// IllegalArgumentException with the message err=5.
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// The result is the device value read back through the getter, not the argument, so
		// callers see what native code reports after the write; the write and read-back run under
		// this object's lock.
		return getAnalogVideoStandard();
	}

	/** Backlight Compensation */
	@Override
	public synchronized int setBacklightComp(final int backlight_comp) {
		checkNativeReady();
		final int result = nativeSetBacklightComp(mNativePtr, backlight_comp);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// The read-back goes through getBacklightComp; the synchronized getter re-enters the lock
		// this method already holds.
		return getBacklightComp();
	}

	/** Brightness */
	@Override
	public int setBrightness(final int brightness) {
		checkNativeReady();
		final int result = nativeSetBrightness(mNativePtr, brightness);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// Uses the same set, check and read-back sequence as the other setters, ending with
		// getBrightness.
		return getBrightness();
	}

	/** Contrast */
	@Override
	public synchronized int setContrast(final int contrast) {
		checkNativeReady();
		final int result = nativeSetContrast(mNativePtr, contrast);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getContrast();
	}

	/** Digital Multiplier */
	@Override
	public synchronized int setDigitalMultiplier(final int multiplier) {
		checkNativeReady();
		final int result = nativeSetDigitalMultiplier(mNativePtr, multiplier);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// The read-back uses getDigitalMultiplier, which is separate from the multiplier-limit
		// control set below.
		return getDigitalMultiplier();
	}

	/** Digital Multiplier Limit */
	@Override
	public synchronized int setDigitalMultiplierLimit(final int multiplier_limit) {
		checkNativeReady();
		final int result = nativeSetDigitalMultiplierLimit(mNativePtr, multiplier_limit);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// Sets the multiplier-limit control, whose read-back comes from getDigitalMultiplierLimit
		// rather than getDigitalMultiplier.
		return getDigitalMultiplierLimit();
	}

	/** Exposure */
	@Override
	public synchronized int setExposure(final int exposure) {
		checkNativeReady();
		final int result = nativeSetExposure(mNativePtr, exposure);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getExposure();
	}

	/** Exposure Rel */
	@Override
	public synchronized int setExposureRel(final int exposure_rel) {
		checkNativeReady();
		final int result = nativeSetExposureRel(mNativePtr, exposure_rel);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// The relative exposure value goes through its own native setter and getter, separate from
		// the absolute exposure pair above.
		return getExposureRel();
	}
	
	/** Auto Exposure Priority */
	@Override
	public synchronized int setExposurePriority(final int priority) {
		checkNativeReady();
		final int result = nativeSetExposurePriority(mNativePtr, priority);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getExposurePriority();
	}
	
	/** Focus */
	@Override
	public synchronized int setFocus(final int focus) {
		checkNativeReady();
		final int result = nativeSetFocus(mNativePtr, focus);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// Absolute focus; relative focus has its own pair, setFocusRel and getFocusRel.
		return getFocus();
	}

	/** Focus Rel */
	@Override
	public synchronized int setFocusRel(final int focus_rel) {
		checkNativeReady();
		final int result = nativeSetFocusRel(mNativePtr, focus_rel);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getFocusRel();
	}
	
	/** Iris */
	@Override
	public synchronized int setIris(final int iris) {
		checkNativeReady();
		final int result = nativeSetIris(mNativePtr, iris);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getIris();
	}
	
	/** Iris Rel */
	@Override
	public synchronized int setIrisRel(final int iris_rel) {
		checkNativeReady();
		final int result = nativeSetIrisRel(mNativePtr, iris_rel);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getIrisRel();
	}

	/** Gain(ゲイン) */
	@Override
	public synchronized int setGain(final int gain) {
		checkNativeReady();
		final int result = nativeSetGain(mNativePtr, gain);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// The gain value goes to native code unchanged, with no range check on the Java side; the
		// limits can be obtained through getGainDef's update call.
		return getGain();
	}

	/** Gamma */
	@Override
	public synchronized int setGamma(final int gamma) {
		checkNativeReady();
		final int result = nativeSetGamma(mNativePtr, gamma);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getGamma();
	}
	
	/** Hue(色相) */
	@Override
	public synchronized int setHue(final int hue) {
		checkNativeReady();
		final int result = nativeSetHue(mNativePtr, hue);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getHue();
	}

	/** Absolute Pan */
	@Override
	public synchronized int setPan(final int pan) {
		checkNativeReady();
		final int result = nativeSetPan(mNativePtr, pan);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// Absolute pan only; to set pan and tilt in one native call, use setPanTilt.
		return getPan();
	}
	
	/** Relative (direction/step) Pan Control */
	@Override
	public synchronized int setPanRel(final int direction, final int step_pan) {
		checkNativeReady();
		// Direction and step go to native code as two separate ints; unlike setZoomRel, nothing is
		// packed on the Java side.
		final int result = nativeSetPanRel(mNativePtr, direction, step_pan);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getPanRel();
	}
	
	/** Powerline frequency */
	@Override
	public synchronized int setPowerlineFrequency(final int powerline_frequency) {
		checkNativeReady();
		final int result = nativeSetPowerlineFrequency(mNativePtr, powerline_frequency);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// Sets the powerline frequency; the read-back comes from getPowerlineFrequency.
		return getPowerlineFrequency();
	}

	/** Absolute Pan + Tilt */
	@Override
	public synchronized int setPanTilt(final int pan, final int tilt) {
		checkNativeReady();
		// Pan and tilt are passed as separate ints, but the read-back comes from getPanTilt, whose
		// result passes through an (int) cast.
		final int result = nativeSetPanTilt(mNativePtr, pan, tilt);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getPanTilt();
	}
	
	/** Roll */
	@Override
	public synchronized int setRoll(final int roll) {
		checkNativeReady();
		final int result = nativeSetRoll(mNativePtr, roll);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getRoll();
	}
	
	/** Relative (direction/step) Roll Control */
	@Override
	public synchronized int setRollRel(final int direction, final int step_angle) {
		checkNativeReady();
		// Like setPanRel, direction and step_angle are passed separately to native code.
		final int result = nativeSetRollRel(mNativePtr, direction, step_angle);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getRollRel();
	}

	/** Saturation(彩度) */
	@Override
	public synchronized int setSaturation(final int saturation) {
		checkNativeReady();
		final int result = nativeSetSaturation(mNativePtr, saturation);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// Sets saturation; the read-back comes from getSaturation.
		return getSaturation();
	}
	
	/** Sharpness（シャープネス(輪郭の鮮明さ）） */
	@Override
	public synchronized int setSharpness(final int sharpness) {
		checkNativeReady();
		final int result = nativeSetSharpness(mNativePtr, sharpness);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// Sets sharpness; the read-back comes from getSharpness.
		return getSharpness();
	}

	/** Absolute Tilt */
	@Override
	public synchronized int setTilt(final int tilt) {
		checkNativeReady();
		final int result = nativeSetTilt(mNativePtr, tilt);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getTilt();
	}

	/** Relative(direction/step) Tilt Control */
	@Override
	public synchronized int setTiltRel(final int direction, final int step_tilt) {
		checkNativeReady();
		// Direction and step_tilt are passed separately, matching setPanRel and setRollRel.
		final int result = nativeSetTiltRel(mNativePtr, direction, step_tilt);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getTiltRel();
	}

	/** White Balance(ホワイトバランス) */
	@Override
	public synchronized int setWhiteBlance(final int white_blance) {
		checkNativeReady();
		// The native setter name keeps the same spelling as this method, and the read-back comes
		// from getWhiteBlance.
		final int result = nativeSetWhiteBlance(mNativePtr, white_blance);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getWhiteBlance();
	}

	/** White Balance Component */
	@Override
	public synchronized int setWhiteBlanceCompo(final int white_blance_compo) {
		checkNativeReady();
		// Writes the white balance component as a single int; the matching default getter below
		// returns blue and red packed into one int.
		final int result = nativeSetWhiteBlanceCompo(mNativePtr, white_blance_compo);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return getWhiteBlanceCompo();
	}

	/** Absolute Zoom Control */
	@Override
	public synchronized int setZoom(final int zoom) {
		checkNativeReady();
		final int result = nativeSetZoom(mNativePtr, zoom);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// Absolute zoom; the read-back comes from getZoom.
		return getZoom();
	}
	
	/** Relative(direction/step) Zoom Control */
	@Override
	public synchronized int setZoomRel(final int zoom_rel, final boolean digital_zoom) {
		checkNativeReady();
		// zoom_rel の符号と digital_zoom からネイティブへ渡す値を組み立てる
		final int arg = ((zoom_rel < 0 ? 0xff
				: (zoom_rel > 0 ? 0x01 : 0x00)) << 8) + (digital_zoom ? 1 : 0);

		// arg holds a direction byte in bits 8 to 15 and the digital flag in bit 0. Only the sign
		// of zoom_rel survives, not its size: negative gives 0xff, positive gives 0x01 and zero
		// gives 0x00. For example, zoom_rel = -4 with digital_zoom = true gives (0xff << 8) + 1 =
		// 65281, and zoom_rel = 7 with false gives 256.
		final int result = nativeSetZoomRel(mNativePtr, arg);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// Returns getZoomRel's reading, not arg or zoom_rel.
		return getZoomRel();
	}

//================================================================================
// 以下getter
	/** get Analog Video Standard */
	@Override
	public synchronized int getAnalogVideoStandard() {
		checkNativeReady();
		// Getters check no status, unlike the setters, so the native int reaches the caller
		// uninterpreted.
		return nativeGetAnalogVideoStandard(mNativePtr);
	}
	
	/** get Backlight Compensation */
	@Override
	public synchronized int getBacklightComp() {
		checkNativeReady();
		return nativeGetBacklightComp(mNativePtr);
	}

	@Override
	public synchronized FuncMaxMinDef getBacklightCompInfo() {
		checkNativeReady();
		// The limit update must come first. Its status is checked like a setter's, and only when
		// it is 0 are the three backlight fields read into a new FuncMaxMinDef, in the order min,
		// max, default.
		final int result = nativeUpdateBacklightCompLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return new FuncMaxMinDef(mBacklightCompMin, mBacklightCompMax, mBacklightCompDef);
	}
	
	/** get Brightness */
	@Override
	public int getBrightness() {
		checkNativeReady();
		// Returns the native brightness reading directly; the matching setter calls this for its
		// read-back.
		return nativeGetBrightness(mNativePtr);
	}
	
	/** get Contrast */
	@Override
	public synchronized int getContrast() {
		checkNativeReady();
		return nativeGetContrast(mNativePtr);
	}
	
	/** get Digital Multiplier */
	@Override
	public synchronized int getDigitalMultiplier() {
		checkNativeReady();
		return nativeGetDigitalMultiplier(mNativePtr);
	}

	/** get Digital Multiplier Limit */
	@Override
	public synchronized int getDigitalMultiplierLimit() {
		checkNativeReady();
		// Reads the multiplier-limit control, not the multiplier itself.
		return nativeGetDigitalMultiplierLimit(mNativePtr);
	}
	
	/** get Auto Exposure Priority */
	@Override
	public synchronized int getExposurePriority() {
		checkNativeReady();
		return nativeGetExposurePriority(mNativePtr);
	}
	
	/** get Exposure */
	@Override
	public synchronized int getExposure() {
		checkNativeReady();
		// Returns the absolute exposure reading; getExposureRel reads the relative control.
		return nativeGetExposure(mNativePtr);
	}

	/** get Exposure Rel */
	@Override
	public synchronized int getExposureRel() {
		checkNativeReady();
		return nativeGetExposureRel(mNativePtr);
	}
	
	/** get Focus */
	@Override
	public synchronized int getFocus() {
		checkNativeReady();
		return nativeGetFocus(mNativePtr);
	}
	
	/** get Focus Rel */
	@Override
	public synchronized int getFocusRel() {
		checkNativeReady();
		// Returns the relative focus reading, which is also setFocusRel's read-back.
		return nativeGetFocusRel(mNativePtr);
	}
	
	/** get Iris */
	@Override
	public synchronized int getIris() {
		checkNativeReady();
		return nativeGetIris(mNativePtr);
	}
	
	/** get Iris Rel */
	@Override
	public synchronized int getIrisRel() {
		checkNativeReady();
		return nativeGetIrisRel(mNativePtr);
	}
	
	/** get Gain(ゲイン) */
	@Override
	public synchronized int getGain() {
		checkNativeReady();
		// Returns the native gain reading directly.
		return nativeGetGain(mNativePtr);
	}

	/** get Gamma */
	@Override
	public synchronized int getGamma() {
		checkNativeReady();
		return nativeGetGamma(mNativePtr);
	}
	
	/** get Hue(色相) */
	@Override
	public synchronized int getHue() {
		checkNativeReady();
		return nativeGetHue(mNativePtr);
	}

	/** get Pan(absolute) */
	@Override
	public synchronized int getPan() {
		checkNativeReady();
		return nativeGetPan(mNativePtr);
	}
	
	/** get Pan(relative) */
	@Override
	public synchronized int getPanRel() {
		checkNativeReady();
		// Returns the relative pan reading as one int, while setPanRel writes direction and step
		// separately.
		return nativeGetPanRel(mNativePtr);
	}
	
	/** get PowerLineFrequency */
	@Override
	public synchronized int getPowerlineFrequency() {
		checkNativeReady();
		return nativeGetPowerlineFrequency(mNativePtr);
	}

	/** get Pan + Tilt(absolute) */
	@Override
	public synchronized int getPanTilt() {
		checkNativeReady();
		// The (int) cast narrows the native result; if that result is a long, only the low 32 bits
		// survive, so 0x100000002L becomes 2.
		return (int)nativeGetPanTilt(mNativePtr);
	}
	
	/** get Roll(absolute) */
	@Override
	public synchronized int getRoll() {
		checkNativeReady();
		return nativeGetRoll(mNativePtr);
	}
	
	/** get Roll Rel */
	@Override
	public synchronized int getRollRel() {
		checkNativeReady();
		// Returns the relative roll reading, which is also setRollRel's read-back.
		return nativeGetRollRel(mNativePtr);
	}
	
	/** get Saturation(彩度) */
	@Override
	public synchronized int getSaturation() {
		checkNativeReady();
		return nativeGetSaturation(mNativePtr);
	}
	
	/** get Sharpness（シャープネス(輪郭の鮮明さ）） */
	@Override
	public synchronized int getSharpness() {
		checkNativeReady();
		return nativeGetSharpness(mNativePtr);
	}
	
	/** get Tilt(absolute) */
	@Override
	public synchronized int getTilt() {
		checkNativeReady();
		return nativeGetTilt(mNativePtr);
	}
	
	/** get Tilt(relative) */
	@Override
	public synchronized int getTiltRel() {
		checkNativeReady();
		// Returns the relative tilt reading used by setTiltRel's read-back.
		return nativeGetTiltRel(mNativePtr);
	}

	/** get White Balance(ホワイトバランス) */
	@Override
	public synchronized int getWhiteBlance() {
		checkNativeReady();
		return nativeGetWhiteBlance(mNativePtr);
	}

	/** get White Balance Component */
	@Override
	public synchronized int getWhiteBlanceCompo() {
		checkNativeReady();
		// Returns the white balance component reading as one int, with no unpacking here.
		return nativeGetWhiteBlanceCompo(mNativePtr);
	}
	
	/** get Zoom(absolute) */
	@Override
	public synchronized int getZoom() {
		checkNativeReady();
		return nativeGetZoom(mNativePtr);
	}
	
	/** get Zoom(relative) */
	@Override
	public synchronized int getZoomRel() {
		checkNativeReady();
		// Returns the native relative zoom value as it comes; setZoomRel's packed arg is not
		// rebuilt or decoded here.
		return nativeGetZoomRel(mNativePtr);
	}

//=================================================================================
// デフォルト値 (範囲を更新してから取得)
	/** get Analog Video Standard */
	@Override
	public synchronized int getAnalogVideoStandardDef() {
		checkNativeReady();
		// The limit update runs before the field is read, and a nonzero status throws, so
		// mAnalogVideoStandardDef is returned only after a successful update.
		final int result = nativeUpdateAnalogVideoStandardLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mAnalogVideoStandardDef;
	}
	
	/** get Backlight Compensation */
	@Override
	public synchronized int getBacklightCompDef() {
		checkNativeReady();
		// Runs the same update call as getBacklightCompInfo but returns only the default field.
		final int result = nativeUpdateBacklightCompLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mBacklightCompDef;
	}

	/** get Brightness */
	@Override
	public int getBrightnessDef() {
		checkNativeReady();
		// Follows the same update-then-read order as the synchronized default getters.
		final int result = nativeUpdateBrightnessLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mBrightnessDef;
	}

	/** get Contrast */
	@Override
	public synchronized int getContrastDef() {
		checkNativeReady();
		final int result = nativeUpdateContrastLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mContrastDef;
	}

	/** get Digital Multiplier */
	@Override
	public synchronized int getDigitalMultiplierDef() {
		checkNativeReady();
		// After the update, the default comes from mMultiplierDef.
		final int result = nativeUpdateDigitalMultiplierLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mMultiplierDef;
	}

	/** get Digital Multiplier Limit */
	@Override
	public synchronized int getDigitalMultiplierLimitDef() {
		checkNativeReady();
		// Updates the limits of the multiplier-limit control itself; its default is read from
		// mMultiplierLimitDef.
		final int result = nativeUpdateDigitalMultiplierLimitLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mMultiplierLimitDef;
	}

	/** get Auto Exposure Priority */
	@Override
	public synchronized int getExposurePriorityDef() {
		checkNativeReady();
		final int result = nativeUpdateExposurePriorityLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mExposurePriorityDef;
	}

	/** get Exposure */
	@Override
	public synchronized int getExposureDef() {
		checkNativeReady();
		// Exposure and relative exposure each have their own update call and default field, so one
		// does not update the other.
		final int result = nativeUpdateExposureLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mExposureDef;
	}

	/** get Exposure Rel */
	@Override
	public synchronized int getExposureRelDef() {
		checkNativeReady();
		final int result = nativeUpdateExposureRelLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mExposureRelDef;
	}

	/** get Focus */
	@Override
	public synchronized int getFocusDef() {
		checkNativeReady();
		// Absolute focus default; getFocusRelDef runs a separate update.
		final int result = nativeUpdateFocusLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mFocusDef;
	}

	/** get Focus Rel */
	@Override
	public synchronized int getFocusRelDef() {
		checkNativeReady();
		final int result = nativeUpdateFocusRelLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mFocusRelDef;
	}

	/** get Iris */
	@Override
	public synchronized int getIrisDef() {
		checkNativeReady();
		final int result = nativeUpdateIrisLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mIrisDef;
	}

	/** get Iris Rel */
	@Override
	public synchronized int getIrisRelDef() {
		checkNativeReady();
		final int result = nativeUpdateIrisRelLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return  mIrisRelDef;
	}

	/** get Gain(ゲイン) */
	@Override
	public synchronized int getGainDef() {
		checkNativeReady();
		// A nonzero status from the gain update throws before mGainDef is read.
		final int result = nativeUpdateGainLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mGainDef;
	}

	/** get Gamma */
	@Override
	public synchronized int getGammaDef() {
		checkNativeReady();
		final int result = nativeUpdateGammaLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mGammaDef;
	}

	/** get Hue(色相) */
	@Override
	public synchronized int getHueDef() {
		checkNativeReady();
		final int result = nativeUpdateHueLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mHueDef;
	}

	/** get Pan(absolute) */
	@Override
	public synchronized int getPanDef() {
		checkNativeReady();
		// Updates the limits for pan alone, while getPanTiltDef runs its own combined update.
		final int result = nativeUpdatePanLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mPanDef;
	}

	/** get Pan(relative) */
	@Override
	public synchronized int getPanRelDef() {
		checkNativeReady();
		final int result = nativeUpdatePanRelLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return  mPanRelDef;
	}

	/** get PowerLineFrequency */
	@Override
	public synchronized int getPowerlineFrequencyDef() {
		checkNativeReady();
		// Returns mPowerlineFrequencyDef after the powerline limit update.
		final int result = nativeUpdatePowerlineFrequencyLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mPowerlineFrequencyDef;
	}
	
	/** get Pan + Tilt(absolute) */
	@Override
	public synchronized int getPanTiltDef() {
		checkNativeReady();
		// A single pan/tilt update precedes the read of both defaults.
		final int result = nativeUpdatePanTiltLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// Packs pan into the upper 16 bits and adds tilt. For example, a pan default of 2 and a
		// tilt default of 3 give (2 << 16) + 3 = 131075.
		return ((mPanDef << 16) + mTiltDef);
	}
	
	/** get Roll(absolute) */
	@Override
	public synchronized int getRollDef() {
		checkNativeReady();
		// Returns mRollDef after a successful roll limit update.
		final int result = nativeUpdateRollLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return  mRollDef;
	}
	/** get Roll Rel */
	@Override
	public synchronized int getRollRelDef() {
		checkNativeReady();
		// Relative roll has its own update call, separate from absolute roll.
		final int result = nativeUpdateRollRelLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mRollRelDef;
	}
	
	/** get Saturation(彩度) */
	@Override
	public synchronized int getSaturationDef() {
		checkNativeReady();
		// Returns mSaturationDef after a successful saturation limit update.
		final int result = nativeUpdateSaturationLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return  mSaturationDef;
	}
	
	/** get Sharpness（シャープネス(輪郭の鮮明さ）） */
	@Override
	public synchronized int getSharpnessDef() {
		checkNativeReady();
		// Returns mSharpnessDef after a successful sharpness limit update.
		final int result = nativeUpdateSharpnessLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mSharpnessDef;
	}

	/** get Tilt(absolute) */
	@Override
	public synchronized int getTiltDef() {
		checkNativeReady();
		// Updates tilt alone; getPanTiltDef reads mTiltDef after its own combined update instead.
		final int result = nativeUpdateTiltLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mTiltDef;
	}

	/** get Tilt(relative) */
	@Override
	public synchronized int getTiltRelDef() {
		checkNativeReady();
		final int result = nativeUpdateTiltRelLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mTiltRelDef;
	}

	/** get White Balance(ホワイトバランス) */
	@Override
	public synchronized  int getWhiteBlanceDef() {
		checkNativeReady();
		// Returns mWhiteBlanceDef after the white balance limit update.
		final int result = nativeUpdateWhiteBlanceLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mWhiteBlanceDef ;
	}

	/** get White Balance Component */
	@Override
	public synchronized int getWhiteBlanceCompoDef() {
		checkNativeReady();
		// One update call serves both component defaults read on the next line.
		final int result = nativeUpdateWhiteBlanceCompoLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		// Packs blue into the upper 16 bits and adds red. For example, blue 5 and red 7 give (5 <<
		// 16) + 7 = 327687.
		return (mWhiteBlanceCompoBlueDef << 16) + mWhiteBlanceCompoRedDef;
	}

	/** get Zoom(absolute) */
	@Override
	public synchronized int getZoomDef() {
		checkNativeReady();
		// Absolute zoom default; the relative zoom default below runs its own update.
		final int result = nativeUpdateZoomLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mZoomDef;
	}

	/** get Zoom(relative) */
	@Override
	public synchronized int getZoomRelDef() {
		checkNativeReady();
		// Returns mZoomRelDef after the relative zoom update, as a plain field with no packing.
		final int result = nativeUpdateZoomRelLimit(mNativePtr);
		if (result != 0)
			throw new IllegalArgumentException("err=" + result);
		return mZoomRelDef;
	}
}
