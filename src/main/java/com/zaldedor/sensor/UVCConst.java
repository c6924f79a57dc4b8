/*
 * Static tables link each UVC camera control to its data, keyed both by a name string and by an
 * int code: the name-to-code map, the FuncInfo metadata (value type, label resource, allowed
 * values) and an ICameraCtrlFunc adapter that reads, writes and bounds the control on an
 * ICameraControl. Callers go from a name to a code with getControlCode, back with getControlName,
 * from a name to metadata with getFuncInfo, and from a code to an adapter with getCtrlFunc. The
 * same code numbers are repeated in every one of these tables, so adding or renumbering a control
 * means editing each of them to match. Static initializers fill all tables when the class loads,
 * and the methods here only read them afterwards. Separate helpers map a frame size to a preview
 * mode, turn a failed AE mode or AE priority write into a localized exception, and filter camera
 * sizes against a fixed set of frame types and resolutions.
 */
package com.zaldedor.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;

import com.zaldedor.common.R;
import com.zaldedor.exceptions.CameraException;
import com.zaldedor.exceptions.WrongCameraSettingValueException;
import com.zaldedor.settings.IntValueInfo;
import com.serenegiant.camera.FuncMaxMinDef;
import com.serenegiant.camera.Size;
import com.serenegiant.camera.ICameraControl;
import com.serenegiant.usb.uvc.IUVCCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every member is static; the class keeps no per-instance state, and all lookups run against the
 * tables built when the class is first used.
 */
public class UVCConst {

	/**
	 * Eight float steps in ascending order, from 0.1 up to 20.0; the array is package-visible and
	 * mutable, so any code that changes an element changes it for every reader.
	 */
	final static float exposureSteps[] = new float[] { 0.1f, 0.2f, 0.5f, 1.0f, 5.0f, 10.0f, 15.0f, 20.0f };
	/**
	 * Each control name maps to one code. No entry uses 0, which lets getControlCode return 0 to
	 * mean "unknown name".
	 */
	private static final HashMap<String, Integer> controlCodesByName=new HashMap<>();
	static {
		// Java runs this block once, when the class is initialized, before any static method here
		// can be called, so getControlCode never sees a half-filled map.
		controlCodesByName.put("UVC_CT_SCANNING_MODE_CONTROL",1);
		controlCodesByName.put("UVC_CT_AE_MODE_CONTROL", 2);
		controlCodesByName.put("UVC_CT_AE_PRIORITY_CONTROL", 4);
		controlCodesByName.put("UVC_CT_EXPOSURE_TIME_ABSOLUTE_CONTROL", 8);
		controlCodesByName.put("UVC_CT_FOCUS_ABSOLUTE_CONTROL", 32);
		controlCodesByName.put("UVC_CT_IRIS_ABSOLUTE_CONTROL", 128);
		controlCodesByName.put("UVC_CT_ZOOM_ABSOLUTE_CONTROL", 512);
		controlCodesByName.put("UVC_CT_PANTILT_ABSOLUTE_CONTROL", 2048);
		controlCodesByName.put("UVC_CT_PAN_ABSOLUTE_CONTROL", 16779264);
		controlCodesByName.put("UVC_CT_TILT_ABSOLUTE_CONTROL", 33556480);
		controlCodesByName.put("UVC_CT_ROLL_ABSOLUTE_CONTROL", 8192);
		controlCodesByName.put("UVC_CT_FOCUS_AUTO_CONTROL", 131072);
		controlCodesByName.put("UVC_CT_PRIVACY_CONTROL", 262144);
		controlCodesByName.put("UVC_PU_BRIGHTNESS_CONTROL", -2147483647);
		controlCodesByName.put("UVC_PU_CONTRAST_CONTROL", -2147483646);
		controlCodesByName.put("UVC_PU_HUE_CONTROL", -2147483644);
		controlCodesByName.put("UVC_PU_SATURATION_CONTROL", -2147483640);
		controlCodesByName.put("UVC_PU_SHARPNESS_CONTROL", -2147483632);
		controlCodesByName.put("UVC_PU_GAMMA_CONTROL", -2147483616);
		controlCodesByName.put("UVC_PU_WHITE_BALANCE_TEMPERATURE_CONTROL", -2147483584);
		controlCodesByName.put("UVC_PU_WHITE_BALANCE_COMPONENT_CONTROL", -2147483520);
		controlCodesByName.put("UVC_PU_BACKLIGHT_COMPENSATION_CONTROL", -2147483392);
		controlCodesByName.put("UVC_PU_GAIN_CONTROL", -2147483136);
		controlCodesByName.put("UVC_PU_POWER_LINE_FREQUENCY_CONTROL", -2147482624);
		controlCodesByName.put("UVC_PU_HUE_AUTO_CONTROL", -2147481600);
		controlCodesByName.put("UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO_CONTROL", -2147479552);
		controlCodesByName.put("UVC_PU_WHITE_BALANCE_COMPONENT_AUTO_CONTROL", -2147475456);
		controlCodesByName.put("UVC_PU_DIGITAL_MULTIPLIER_CONTROL", -2147467264);
		controlCodesByName.put("UVC_PU_DIGITAL_MULTIPLIER_LIMIT_CONTROL", -2147450880);
		controlCodesByName.put("UVC_PU_ANALOG_VIDEO_STANDARD_CONTROL", -2147418112);
		controlCodesByName.put("UVC_PU_ANALOG_LOCK_STATUS_CONTROL", -2147352576);
		controlCodesByName.put("UVC_PU_CONTRAST_AUTO_CONTROL", -2147221504);
	}
	/**
	 * Looks the name up and returns 0 when it is absent; a null name also gives 0, since HashMap
	 * accepts a null key in containsKey. For example, "UVC_PU_GAIN_CONTROL" gives -2147483136 and
	 * "GAIN" gives 0. The containsKey check keeps get from returning null and then failing when
	 * the Integer is unboxed.
	 */
	static int getControlCode(String controlName){
		return  controlCodesByName.containsKey(controlName)?controlCodesByName.get(controlName):0;
	}
	/**
	 * Declared here but assigned in the later static block. Static initializers run in source
	 * order, and class initialization finishes before outside callers get in, so getFuncInfo
	 * always sees the filled map.
	 */
	private static final HashMap<String, FuncInfo> funcInfoByName;
	
	/**
	 * Twelve positive codes, each of which is also a CT entry of controlCodesByName. The array is
	 * mutable and package-visible.
	 */
	final static int ctControlCodes[] = new int[] {
			1,
			2,
			4,
			8,
			32,
			128,
			512,
			16779264,
			33556480,
			8192,
			131072,
			262144,
	};

	/**
	 * The nineteen PU codes from controlCodesByName, in the same order as the map's PU entries.
	 * Every value is negative, unlike the CT codes above.
	 */
	final static int puControlCodes[] = new int[] {
			-2147483647,
			-2147483646,
			-2147483644,
			-2147483640,
			-2147483632,
			-2147483616,
			-2147483584,
			-2147483520,
			-2147483392,
			-2147483136,
			-2147482624,
			-2147481600,
			-2147479552,
			-2147475456,
			-2147467264,
			-2147450880,
			-2147418112,
			-2147352576,
			-2147221504,
	};

	/**
	 * Adapters keyed by control code. A SparseArray keeps its int keys sorted and finds them by
	 * binary search, so the mix of negative and positive codes needs no special handling.
	 */
	private static final SparseArray<ICameraCtrlFunc> ctrlFuncs;

	
	static {
		// Each block below builds a value map only when the control is INT_MAP. The braces limit
		// the local constants to that block, so the same constant names could be reused without
		// clashing.
		funcInfoByName=new HashMap<>();
		{
			// Keys equal the device values, and each IntValueInfo holds that same value plus a
			// string resource for its label. A value read from the camera, such as 1, therefore
			// finds its label with get(1).
			SparseArray<IntValueInfo> scanningModeValues = new SparseArray<IntValueInfo>();
			final int SCANNING_MODE_INTERLACED = 0;
			scanningModeValues.put(SCANNING_MODE_INTERLACED, new IntValueInfo(SCANNING_MODE_INTERLACED,
					R.string.ID_UVC_CT_SCANNING_MODE_CONTROL_INTERLACED));

			final int SCANNING_MODE_PROGRESSIVE = 1;
			scanningModeValues.put(SCANNING_MODE_PROGRESSIVE, new IntValueInfo(SCANNING_MODE_PROGRESSIVE,
					R.string.ID_UVC_CT_SCANNING_MODE_CONTROL_PROGRESSIVE));
			
			// The first argument must equal the code stored under the same name in
			// controlCodesByName (1 here). INT_MAP entries pass their value map as the last
			// argument, while INT and BOOL entries omit it.
			funcInfoByName.put("UVC_CT_SCANNING_MODE_CONTROL",  new FuncInfo(1, DataType.INT_MAP, "UVC_CT_SCANNING_MODE_CONTROL",
					R.string.UVC_FUNC_CTRL_SCANNING, scanningModeValues));
			
		}

		{
			// AE mode values are 1, 2, 4 and 8, not 0 to 3, so they are keyed by value in a
			// SparseArray rather than stored by index. toCameraException checks the same four
			// values for code 2.
			SparseArray<IntValueInfo> aeModeValues = new SparseArray<IntValueInfo>();
			final int AE_MODE_MANUAL = 1;
			aeModeValues.put(AE_MODE_MANUAL, new IntValueInfo(AE_MODE_MANUAL, R.string.ID_UVC_CT_AE_MODE_CONTROL_MANUAL));

			final int AE_MODE_AUTO = 2;
			aeModeValues.put(AE_MODE_AUTO, new IntValueInfo(AE_MODE_AUTO, R.string.ID_UVC_CT_AE_MODE_CONTROL_AUTO));

			final int AE_MODE_SHUTTER = 4;
			aeModeValues.put(AE_MODE_SHUTTER, new IntValueInfo(AE_MODE_SHUTTER, R.string.ID_UVC_CT_AE_MODE_CONTROL_SHUTTER));

			final int AE_MODE_APERTURE = 8;
			aeModeValues.put(AE_MODE_APERTURE, new IntValueInfo(AE_MODE_APERTURE, R.string.ID_UVC_CT_AE_MODE_CONTROL_APERTURE));

			funcInfoByName.put("UVC_CT_AE_MODE_CONTROL", new FuncInfo(2, DataType.INT_MAP, "UVC_CT_AE_MODE_CONTROL",
					R.string.UVC_FUNC_CTRL_AE, aeModeValues));
		}
		{
			// Only 0 and 1 are listed. These are the two values toCameraException recognizes for
			// code 4.
			SparseArray<IntValueInfo> aePriorityValues = new SparseArray<IntValueInfo>();
			final int AE_PRIORITY_CONSTANT = 0;
			aePriorityValues.put(AE_PRIORITY_CONSTANT, new IntValueInfo(0, R.string.ID_UVC_CT_AE_PRIORITY_CONTROL_CONSTANT));

			final int AE_PRIORITY_VARY = 1;
			aePriorityValues.put(AE_PRIORITY_VARY, new IntValueInfo(1, R.string.ID_UVC_CT_AE_PRIORITY_CONTROL_VARY));
			funcInfoByName.put("UVC_CT_AE_PRIORITY_CONTROL", new FuncInfo(4, DataType.INT_MAP, "UVC_CT_AE_PRIORITY_CONTROL",
					R.string.UVC_FUNC_CTRL_AE_PRIORITY, aePriorityValues));
		}
		// INT entries record no range or allowed values here. For the same code, the matching
		// adapter in ctrlFuncs returns limits from getControlLimits on a live ICameraControl.
		funcInfoByName.put("UVC_CT_EXPOSURE_TIME_ABSOLUTE_CONTROL",new FuncInfo(8, DataType.INT,
				"UVC_CT_EXPOSURE_TIME_ABSOLUTE_CONTROL", R.string.UVC_FUNC_CTRL_AE_ABS));
		funcInfoByName.put("UVC_CT_FOCUS_ABSOLUTE_CONTROL", new FuncInfo(32, DataType.INT, "UVC_CT_FOCUS_ABSOLUTE_CONTROL",
				R.string.UVC_FUNC_CTRL_FOCUS_ABS));
		funcInfoByName.put("UVC_CT_IRIS_ABSOLUTE_CONTROL", new FuncInfo(128, DataType.INT, "UVC_CT_IRIS_ABSOLUTE_CONTROL",
				R.string.UVC_FUNC_CTRL_IRIS_ABS));
		funcInfoByName.put("UVC_CT_ZOOM_ABSOLUTE_CONTROL", new FuncInfo(512, DataType.INT, "UVC_CT_ZOOM_ABSOLUTE_CONTROL",
				R.string.UVC_FUNC_CTRL_ZOOM_ABS));
		funcInfoByName.put("UVC_CT_PANTILT_ABSOLUTE_CONTROL", new FuncInfo(2048, DataType.INT, "UVC_CT_PANTILT_ABSOLUTE_CONTROL",
				R.string.UVC_FUNC_CTRL_PANTILT_ABS));
		funcInfoByName.put("UVC_CT_PAN_ABSOLUTE_CONTROL", new FuncInfo(16779264, DataType.INT, "UVC_CT_PAN_ABSOLUTE_CONTROL",
				R.string.UVC_FUNC_CTRL_PAN_ABS));
		funcInfoByName.put("UVC_CT_TILT_ABSOLUTE_CONTROL", new FuncInfo(33556480, DataType.INT, "UVC_CT_TILT_ABSOLUTE_CONTROL",
				R.string.UVC_FUNC_CTRL_TILT_ABS));
		funcInfoByName.put("UVC_CT_ROLL_ABSOLUTE_CONTROL", new FuncInfo(8192, DataType.INT, "UVC_CT_ROLL_ABSOLUTE_CONTROL",
				R.string.UVC_FUNC_CTRL_ROLL_ABS));
		// Marked BOOL. Its adapter turns the camera's boolean into 1 or 0 and treats any non-zero
		// value written as true.
		funcInfoByName.put("UVC_CT_FOCUS_AUTO_CONTROL", new FuncInfo(131072, DataType.BOOL, "UVC_CT_FOCUS_AUTO_CONTROL",
				R.string.UVC_FUNC_CTRL_FOCUS_AUTO));
		// Recorded as INT, while its adapter in ctrlFuncs reads and writes it as a boolean mapped
		// to 1 or 0.
		funcInfoByName.put("UVC_CT_PRIVACY_CONTROL", new FuncInfo(262144, DataType.INT, "UVC_CT_PRIVACY_CONTROL",
				R.string.UVC_FUNC_CTRL_PRIVACY));


		// The processing-unit entries start here. Their codes are the negative values listed in
		// puControlCodes.
		funcInfoByName.put("UVC_PU_BRIGHTNESS_CONTROL", new FuncInfo(-2147483647, DataType.INT, "UVC_PU_BRIGHTNESS_CONTROL",
				R.string.UVC_FUNC_PU_BRIGHTNESS));
		funcInfoByName.put("UVC_PU_CONTRAST_CONTROL", new FuncInfo(-2147483646, DataType.INT, "UVC_PU_CONTRAST_CONTROL",
				R.string.UVC_FUNC_PU_CONTRAST));
 
		funcInfoByName.put("UVC_PU_HUE_CONTROL", new FuncInfo(-2147483644, DataType.INT, "UVC_PU_HUE_CONTROL",
				R.string.UVC_FUNC_PU_HUE));
		funcInfoByName.put("UVC_PU_SATURATION_CONTROL", new FuncInfo(-2147483640, DataType.INT, "UVC_PU_SATURATION_CONTROL",
				R.string.UVC_FUNC_PU_SATURATION));
		funcInfoByName.put("UVC_PU_SHARPNESS_CONTROL", new FuncInfo(-2147483632, DataType.INT, "UVC_PU_SHARPNESS_CONTROL",
				R.string.UVC_FUNC_PU_SHARPNESS));
		funcInfoByName.put("UVC_PU_GAMMA_CONTROL", new FuncInfo(-2147483616, DataType.INT, "UVC_PU_GAMMA_CONTROL",
				R.string.UVC_FUNC_PU_GAMMA));
		funcInfoByName.put("UVC_PU_WHITE_BALANCE_TEMPERATURE_CONTROL", new FuncInfo(-2147483584, DataType.INT,
				"UVC_PU_WHITE_BALANCE_TEMPERATURE_CONTROL", R.string.UVC_FUNC_PU_WB_TEMP));
		funcInfoByName.put("UVC_PU_WHITE_BALANCE_COMPONENT_CONTROL", new FuncInfo(-2147483520, DataType.INT,
				"UVC_PU_WHITE_BALANCE_COMPONENT_CONTROL", R.string.UVC_FUNC_PU_WB_COMPO));
		funcInfoByName.put("UVC_PU_BACKLIGHT_COMPENSATION_CONTROL", new FuncInfo(-2147483392, DataType.INT,
				"UVC_PU_BACKLIGHT_COMPENSATION_CONTROL", R.string.UVC_FUNC_PU_BACKLIGHT));
		funcInfoByName.put("UVC_PU_GAIN_CONTROL", new FuncInfo(-2147483136, DataType.INT, "UVC_PU_GAIN_CONTROL",
				R.string.UVC_FUNC_PU_GAIN));
		{
			// Power-line values run contiguously from 0 to 3. The adapter for code -2147482624
			// passes the raw int through, so a value read from the camera is used directly as a
			// key into this map.
			SparseArray<IntValueInfo> powerLineValues = new SparseArray<IntValueInfo>();
			// POWER_LINE_FREQUENCY_DISABLE
			final int POWER_LINE_FREQUENCY_DISABLE = 0;
			powerLineValues.put(POWER_LINE_FREQUENCY_DISABLE, new IntValueInfo(0,
					R.string.ID_UVC_PU_POWER_LINE_FREQUENCY_CONTROL_DISABLE));
			// POWER_LINE_FREQUENCY_50Hz
			final int POWER_LINE_FREQUENCY_50Hz = 1;
			powerLineValues.put(POWER_LINE_FREQUENCY_50Hz, new IntValueInfo(1,
					R.string.ID_UVC_PU_POWER_LINE_FREQUENCY_CONTROL_50HZ));
			// POWER_LINE_FREQUENCY_60Hz
			final int POWER_LINE_FREQUENCY_60Hz = 2;
			powerLineValues.put(POWER_LINE_FREQUENCY_60Hz, new IntValueInfo(2,
					R.string.ID_UVC_PU_POWER_LINE_FREQUENCY_CONTROL_60HZ));
			// POWER_LINE_FREQUENCY_AUTO
			final int POWER_LINE_FREQUENCY_AUTO = 3;
			powerLineValues.put(POWER_LINE_FREQUENCY_AUTO, new IntValueInfo(3,
					R.string.ID_UVC_PU_POWER_LINE_FREQUENCY_CONTROL_AUTO));

			// Same pattern as the CT INT_MAP entries: code, type, name, label resource, then the
			// value map built just above.
			funcInfoByName.put("UVC_PU_POWER_LINE_FREQUENCY_CONTROL", new FuncInfo(-2147482624, DataType.INT_MAP,
					"UVC_PU_POWER_LINE_FREQUENCY_CONTROL", R.string.UVC_FUNC_PU_POWER_LF,

					powerLineValues));
		}
		// The automatic-mode switches from here on are BOOL. Each one is paired with an adapter
		// that converts between boolean and 0 or 1.
		funcInfoByName.put("UVC_PU_HUE_AUTO_CONTROL", new FuncInfo(-2147481600, DataType.BOOL, "UVC_PU_HUE_AUTO_CONTROL",
				R.string.UVC_FUNC_PU_HUE_AUTO));
		funcInfoByName.put("UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO_CONTROL", new FuncInfo(-2147479552, DataType.BOOL,
				"UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO_CONTROL", R.string.UVC_FUNC_PU_WB_TEMP_AUTO));
		funcInfoByName.put("UVC_PU_WHITE_BALANCE_COMPONENT_AUTO_CONTROL", new FuncInfo(-2147475456, DataType.BOOL,
				"UVC_PU_WHITE_BALANCE_COMPONENT_AUTO_CONTROL", R.string.UVC_FUNC_PU_WB_COMPO_AUTO));
		funcInfoByName.put("UVC_PU_DIGITAL_MULTIPLIER_CONTROL", new FuncInfo(-2147467264, DataType.INT,
				"UVC_PU_DIGITAL_MULTIPLIER_CONTROL", R.string.UVC_FUNC_PU_DIGITAL_MULT));
		funcInfoByName.put("UVC_PU_DIGITAL_MULTIPLIER_LIMIT_CONTROL", new FuncInfo(-2147450880, DataType.INT,
				"UVC_PU_DIGITAL_MULTIPLIER_LIMIT_CONTROL", R.string.UVC_FUNC_PU_DIGITAL_LIMIT));
		{
			// Six analog standard values, 0 to 5. The keys match the raw ints that the
			// analog-video-standard adapter passes to and from the camera.
			SparseArray<IntValueInfo> analogStandardValues = new SparseArray<IntValueInfo>();
			// AVIDEO_STD_NONE
			final int AVIDEO_STD_NONE = 0;
			analogStandardValues.put(AVIDEO_STD_NONE, new IntValueInfo(0,
					R.string.ID_UVC_PU_ANALOG_VIDEO_STANDARD_CONTROL_NONE));
			final int AVIDEO_STD_NTSC_525_60 = 1;
			analogStandardValues.put(AVIDEO_STD_NTSC_525_60, new IntValueInfo(1,
					R.string.ID_UVC_PU_ANALOG_VIDEO_STANDARD_CONTROL_NTSC_525));

			final int AVIDEO_STD_PAL_625_50 = 2;
			analogStandardValues.put(AVIDEO_STD_PAL_625_50, new IntValueInfo(2,
					R.string.ID_UVC_PU_ANALOG_VIDEO_STANDARD_CONTROL_PAL_625));

			final int AVIDEO_STD_SECAM_625_50 = 3;
			analogStandardValues.put(AVIDEO_STD_SECAM_625_50, new IntValueInfo(3,
					R.string.ID_UVC_PU_ANALOG_VIDEO_STANDARD_CONTROL_SECAM_625));

			final int AVIDEO_STD_NTSC_625_50 = 4;
			analogStandardValues.put(AVIDEO_STD_NTSC_625_50, new IntValueInfo(4,
					R.string.ID_UVC_PU_ANALOG_VIDEO_STANDARD_CONTROL_NTSC_625));

			final int AVIDEO_STD_PAL_525_60 = 5;
			analogStandardValues.put(AVIDEO_STD_PAL_525_60, new IntValueInfo(5,
					R.string.ID_UVC_PU_ANALOG_VIDEO_STANDARD_CONTROL_PAL_525));
 
			funcInfoByName.put("UVC_PU_ANALOG_VIDEO_STANDARD_CONTROL", new FuncInfo(-2147418112, DataType.INT_MAP,
					"UVC_PU_ANALOG_VIDEO_STANDARD_CONTROL", R.string.UVC_FUNC_PU_AVIDEO_STD,
					 
					analogStandardValues));
		}
		
		// BOOL, like the auto switches. Its adapter reads and writes the lock state as 1 or 0.
		funcInfoByName.put("UVC_PU_ANALOG_LOCK_STATUS_CONTROL", new FuncInfo(-2147352576, DataType.BOOL,
				"UVC_PU_ANALOG_LOCK_STATUS_CONTROL", R.string.UVC_FUNC_PU_AVIDEO_LOCK));
		funcInfoByName.put("UVC_PU_CONTRAST_AUTO_CONTROL", new FuncInfo(-2147221504, DataType.BOOL, "UVC_PU_CONTRAST_AUTO_CONTROL",
				R.string.UVC_FUNC_PU_CONTRAST_AUTO));
		
	}

	
	/**
	 * Returns the FuncInfo registered under the exact name, or null for an unknown or null name.
	 * Callers must check for null before using the result.
	 */
	static FuncInfo getFuncInfo(String funcName) {
		return funcInfoByName.containsKey(funcName)?funcInfoByName.get(funcName):null;
	}

	/**
	 * The reverse of controlCodesByName, written as a switch. It returns null for any code not
	 * listed, including 0 (the value getControlCode gives for an unknown name), so a round trip
	 * from an unknown name ends in null. For example, 512 gives "UVC_CT_ZOOM_ABSOLUTE_CONTROL".
	 * The case order has no effect.
	 */
	static String getControlName(int controlCode) {
		switch (controlCode) {
		case 2:
			return "UVC_CT_AE_MODE_CONTROL";
		case 8:
			return "UVC_CT_EXPOSURE_TIME_ABSOLUTE_CONTROL";
		case 4:
			return "UVC_CT_AE_PRIORITY_CONTROL";
		case 32:
			return "UVC_CT_FOCUS_ABSOLUTE_CONTROL";
		case 128:
			return "UVC_CT_IRIS_ABSOLUTE_CONTROL";
		case 512:
			return "UVC_CT_ZOOM_ABSOLUTE_CONTROL";
		case 2048:
			return "UVC_CT_PANTILT_ABSOLUTE_CONTROL";
		case 16779264:
			return "UVC_CT_PAN_ABSOLUTE_CONTROL";
		case 33556480:
			return "UVC_CT_TILT_ABSOLUTE_CONTROL";
		case 8192:
			return "UVC_CT_ROLL_ABSOLUTE_CONTROL";
		case 131072:
			return "UVC_CT_FOCUS_AUTO_CONTROL";
		case 262144:
			return "UVC_CT_PRIVACY_CONTROL";
		case 1:
			return "UVC_CT_SCANNING_MODE_CONTROL";
		case -2147483647:
			return "UVC_PU_BRIGHTNESS_CONTROL";
		case -2147483646:
			return "UVC_PU_CONTRAST_CONTROL";
		case -2147483644:
			return "UVC_PU_HUE_CONTROL";
		case -2147483640:
			return "UVC_PU_SATURATION_CONTROL";
		case -2147483632:
			return "UVC_PU_SHARPNESS_CONTROL";
		case -2147483616:
			return "UVC_PU_GAMMA_CONTROL";

		case -2147483584:
			return "UVC_PU_WHITE_BALANCE_TEMPERATURE_CONTROL";
		case -2147483520:
			return "UVC_PU_WHITE_BALANCE_COMPONENT_CONTROL";
		case -2147483392:
			return "UVC_PU_BACKLIGHT_COMPENSATION_CONTROL";
		case -2147483136:
			return "UVC_PU_GAIN_CONTROL";
		case -2147482624:
			return "UVC_PU_POWER_LINE_FREQUENCY_CONTROL";
		case -2147481600:
			return "UVC_PU_HUE_AUTO_CONTROL";
		case -2147479552:
			return "UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO_CONTROL";
		case -2147475456:
			return "UVC_PU_WHITE_BALANCE_COMPONENT_AUTO_CONTROL";
		case -2147467264:
			return "UVC_PU_DIGITAL_MULTIPLIER_CONTROL";
		case -2147450880:
			return "UVC_PU_DIGITAL_MULTIPLIER_LIMIT_CONTROL";
		case -2147418112:
			return "UVC_PU_ANALOG_VIDEO_STANDARD_CONTROL";
		case -2147352576:
			return "UVC_PU_ANALOG_LOCK_STATUS_CONTROL";
		case -2147221504:
			return "UVC_PU_CONTRAST_AUTO_CONTROL";
		default:
			return null;
		}
	}

	/**
	 * Turns a failed control write into a CameraException. For AE mode (code 2) and AE priority
	 * (code 4) with a recognized value, it returns a WrongCameraSettingValueException whose
	 * localized message names the rejected value, and e is not attached. Any other combination
	 * falls through to the last line.
	 */
	public static CameraException toCameraException(Context context, int controlCode, int value, Exception e) {
		// AE mode: the recognized values are 1, 2, 4 and 8. For example, code 2 with value 4
		// builds the message from the SHUTTER label, while code 2 with value 3 matches no branch
		// and falls through.
		if (controlCode == 2) {
			if (value == 1) {
				return new WrongCameraSettingValueException(buildWrongValueMessage(context,
						R.string.ID_UVC_CT_AE_MODE_CONTROL_MANUAL));
			} else if (value == 2) {
				return new WrongCameraSettingValueException(buildWrongValueMessage(context,
						R.string.ID_UVC_CT_AE_MODE_CONTROL_AUTO));
			} else if (value == 4) {
				return new WrongCameraSettingValueException(buildWrongValueMessage(context,
						R.string.ID_UVC_CT_AE_MODE_CONTROL_SHUTTER));
			} else if (value == 8) {
				return new WrongCameraSettingValueException(buildWrongValueMessage(context,
						R.string.ID_UVC_CT_AE_MODE_CONTROL_APERTURE));
			}
		} else if (controlCode == 4) {
			// AE priority: only 0 and 1 get a specific message. Any other value falls through to
			// the generic conversion.
			if (value == 0) {
				return new WrongCameraSettingValueException(buildWrongValueMessage(context,
						R.string.ID_UVC_CT_AE_PRIORITY_CONTROL_CONSTANT));
			} else if (value == 1) {
				return new WrongCameraSettingValueException(buildWrongValueMessage(context,
						R.string.ID_UVC_CT_AE_PRIORITY_CONTROL_VARY));
			}
		}
		// An exception that is already a CameraException is returned as is, without another
		// wrapping layer. Anything else is wrapped in a new CameraException.
		return e instanceof CameraException ? (CameraException) e : new CameraException(e);
	}


	/**
	 * Every branch, including default, returns a PreviewMode constant, so callers never get null.
	 */
	public static com.serenegiant.usb.uvc.PreviewMode toPreviewMode(Size frameSize) {
		// A null size takes RAW_FRAME_MJPEG, the same branch as the default, so a missing or unknown
		// type yields PREVIEW_MJPEG_GPU.
		int frameType = frameSize != null ? frameSize.frameType : IUVCCamera.RAW_FRAME_MJPEG;
		switch (frameType) {
		case IUVCCamera.RAW_FRAME_MJPEG:
			return com.serenegiant.usb.uvc.PreviewMode.PREVIEW_MJPEG_GPU;
		case IUVCCamera.RAW_FRAME_UNCOMPRESSED_YUYV:
			return com.serenegiant.usb.uvc.PreviewMode.PREVIEW_YUYV_GPU_RGBA;
		// Both VP8 types give VP8, and both H264 types give H264. Only the H264 types and MJPEG
		// pass isSupportedSize, so filterSupportedSizes drops YUYV and VP8 sizes even though they
		// are mapped here.
		case IUVCCamera.RAW_FRAME_FRAME_VP8:
			return com.serenegiant.usb.uvc.PreviewMode.PREVIEW_VP8_MEDIACODEC;
		case IUVCCamera.RAW_FRAME_FRAME_H264:
		case IUVCCamera.RAW_FRAME_H264:
			return com.serenegiant.usb.uvc.PreviewMode.PREVIEW_H264_MEDIACODEC;
		case IUVCCamera.RAW_FRAME_VP8:
			return com.serenegiant.usb.uvc.PreviewMode.PREVIEW_VP8_MEDIACODEC;
		default:
			return com.serenegiant.usb.uvc.PreviewMode.PREVIEW_MJPEG_GPU;
		}
	}

	/**
	 * The lint suppression stops Android lint from checking this format string against its
	 * argument count. The label text is passed as the only format argument.
	 */
	@SuppressLint("StringFormatMatches")
	private static String buildWrongValueMessage(Context context, int stringId) {
		// The inner getString looks up the value's label, and the outer one formats it into the
		// shared wrong-value message. Both read resources from the given context, so context must
		// not be null.
		return context.getString(R.string.message_error_wrong_setting_value_camera, context.getString(stringId));
	}

	/**
	 * Returns the adapter for the code, or null when none is registered (SparseArray.get gives
	 * null for a missing key). Codes that are not in this table, such as 0, come back as null.
	 */
	public static ICameraCtrlFunc getCtrlFunc(int controlCode) {
		return ctrlFuncs.get(controlCode);
	}

	static {
		// Keys are appended in the order of the tables above, not in sorted order.
		// SparseArray.append still keeps keys sorted, falling back to an ordinary insert whenever
		// a key is not larger than the current largest.
		ctrlFuncs = new SparseArray<>();
		// Boolean adapter pattern: get maps the camera's boolean to 1 or 0, and set sends value !=
		// 0 and returns the boolean result as 1 or 0. For example, writing 5 sends true.
		ctrlFuncs.append(1,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getScanningMode() ? 1 : 0;
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setScanningMode(value != 0) ? 1 : 0;
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getScanningModeInfo();
					}
					
				});
		// Integer adapters pass the value through unchanged. The return value of set is whatever
		// setExposureMode returns, and this code gives it no further meaning.
		ctrlFuncs.append(2,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getExposureMode();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setExposureMode(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getExposureModeInfo();
					}
					
				});
		ctrlFuncs.append(4,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getExposurePriority();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setExposurePriority(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getExposurePriorityInfo();
					}
					
				});
		// Exposure time passes through as a raw int. Any conversion between that int and a time
		// unit is left to the caller and the camera library.
		ctrlFuncs.append(8,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getExposure();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setExposure(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getExposureInfo();
					}
					
				});
		// Focus, iris and zoom below follow the same pass-through pattern, each with its own
		// getter, setter and limits call.
		ctrlFuncs.append(32,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getFocus();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setFocus(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getFocusInfo();
					}
					
				});
		ctrlFuncs.append(128,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getIris();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setIris(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getIrisInfo();
					}
					
				});
		ctrlFuncs.append(512,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getZoom();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setZoom(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getZoomInfo();
					}
					
				});
		ctrlFuncs.append(16779264,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getPan();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setPan(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getPanInfo();
					}
					
				});
		ctrlFuncs.append(33556480,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getTilt();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setTilt(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getTiltInfo();
					}
					
				});
		ctrlFuncs.append(8192,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getRoll();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setRoll(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getRollInfo();
					}
					
				});
		// Same boolean conversion as scanning mode. Any non-zero value turns autofocus on, and the
		// result is reported as 1 or 0.
		ctrlFuncs.append(131072,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getAutoFocus() ? 1 : 0;
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setAutoFocus(value != 0) ? 1 : 0;
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getAutoFocusInfo();
					}
					
				});
		// Privacy is exchanged as a boolean with the camera, even though its FuncInfo type is INT.
		// Callers see only 0 or 1 from get and set.
		ctrlFuncs.append(262144,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getPrivacy() ? 1 : 0;
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setPrivacy(value != 0) ? 1 : 0;
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getPrivacyInfo();
					}
					
				});

		// The first processing-unit adapter. The PU integer adapters from here to gain all pass
		// values through unchanged.
		ctrlFuncs.append(-2147483647,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getBrightness();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setBrightness(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getBrightnessInfo();
					}
					
				});
		ctrlFuncs.append(-2147483646,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getContrast();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setContrast(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getContrastInfo();
					}
					
				});
		ctrlFuncs.append(-2147483644,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getHue();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setHue(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getHueInfo();
					}
					
				});
		ctrlFuncs.append(-2147483640,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getSaturation();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setSaturation(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getSaturationInfo();
					}
					
				});
		ctrlFuncs.append(-2147483632,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getSharpness();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setSharpness(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getSharpnessInfo();
					}
					
				});
		ctrlFuncs.append(-2147483616,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getGamma();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setGamma(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getGammaInfo();
					}
					
				});
		// White-balance temperature uses the library's getWhiteBlance, setWhiteBlance and
		// getWhiteBlanceInfo methods. The value is a raw int with no conversion.
		ctrlFuncs.append(-2147483584,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getWhiteBlance();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setWhiteBlance(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getWhiteBlanceInfo();
					}
					
				});
		// The white-balance component adapter uses the Compo variants of the same library methods,
		// also unconverted.
		ctrlFuncs.append(-2147483520,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getWhiteBlanceCompo();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setWhiteBlanceCompo(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getWhiteBlanceCompoInfo();
					}
					
				});
		ctrlFuncs.append(-2147483392,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getBacklightComp();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setBacklightComp(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getBacklightCompInfo();
					}
					
				});
		ctrlFuncs.append(-2147483136,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getGain();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setGain(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getGainInfo();
					}
					
				});
		// Power-line frequency passes the raw int, so values read from the camera line up with the
		// 0 to 3 keys in powerLineValues.
		ctrlFuncs.append(-2147482624,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getPowerlineFrequency();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setPowerlineFrequency(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getPowerlineFrequencyInfo();
					}
					
				});
		// From here, the auto-hue, auto white-balance, analog lock and auto-contrast adapters all
		// use the boolean-to-1/0 conversion.
		ctrlFuncs.append(-2147481600,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getAutoHue() ? 1 : 0;
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setAutoHue(value != 0) ? 1 : 0;
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getAutoHueInfo();
					}
					
				});
		ctrlFuncs.append(-2147479552,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getAutoWhiteBlance() ? 1 : 0;
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setAutoWhiteBlance(value != 0) ? 1 : 0;
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getAutoWhiteBlanceInfo();
					}
					
				});
		ctrlFuncs.append(-2147475456,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getAutoWhiteBlanceCompo() ? 1 : 0;
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setAutoWhiteBlanceCompo(value != 0) ? 1 : 0;
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getAutoWhiteBlanceCompoInfo();
					}
					
				});
		// The digital multiplier and its limit are plain integer pass-throughs.
		ctrlFuncs.append(-2147467264,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getDigitalMultiplier();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setDigitalMultiplier(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getDigitalMultiplierInfo();
					}
					
				});
		ctrlFuncs.append(-2147450880,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getDigitalMultiplierLimit();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setDigitalMultiplierLimit(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getDigitalMultiplierLimitInfo();
					}
					
				});
		// The analog video standard passes the raw int, so its values line up with the 0 to 5 keys
		// of analogStandardValues.
		ctrlFuncs.append(-2147418112,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getAnalogVideoStandard();
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setAnalogVideoStandard(value);
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getAnalogVideoStandardInfo();
					}
					
				});
		// Lock state is exchanged as a boolean: a non-zero value written becomes true, and reads
		// give 1 or 0.
		ctrlFuncs.append(-2147352576,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getAnalogVideoLockState() ? 1 : 0;
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setAnalogVideoLockState(value != 0) ? 1 : 0;
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getAnalogVideoLockStateInfo();
					}
					
				});
		// The last adapter. Together with the entries above, it covers every code in
		// puControlCodes.
		ctrlFuncs.append(-2147221504,
				new ICameraCtrlFunc() {

					@Override
					public int getControlValue(ICameraControl cameraControl) {
						return cameraControl.getAutoContrast() ? 1 : 0;
					}

					@Override
					public int setControlValue(ICameraControl cameraControl, int value) {
						return cameraControl.setAutoContrast(value != 0) ? 1 : 0;
					}

					@Override
					public FuncMaxMinDef getControlLimits(
							ICameraControl cameraControl) {
						return cameraControl.getAutoContrastInfo();
					}
					
				});

	}

	/**
	 * An immutable width and height pair, used only to hold the fixed resolution list.
	 */
	private static class Resolution {
		public final int width;
		public final int height;

		private Resolution(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Six exact resolutions. Order matters within a pair, so 640x480 is listed but 480x640 is not.
	 */
	private final static List<Resolution> supportedResolutions = new ArrayList<>();
	static {
		supportedResolutions.add(new Resolution(192, 192));
		supportedResolutions.add(new Resolution(400, 400));
		supportedResolutions.add(new Resolution(320, 240));
		supportedResolutions.add(new Resolution(640, 480));
		supportedResolutions.add(new Resolution(1280, 720));
		supportedResolutions.add(new Resolution(1920, 1080));
	}

	/**
	 * The three frame types that isSupportedSize accepts: the two H264 types and MJPEG.
	 * toPreviewMode maps more types than this.
	 */
	private final static List<Integer> supportedFrameTypes = new ArrayList<>();
	static {
		supportedFrameTypes.add(IUVCCamera.RAW_FRAME_FRAME_H264);
		supportedFrameTypes.add(IUVCCamera.RAW_FRAME_H264);
		supportedFrameTypes.add(IUVCCamera.RAW_FRAME_MJPEG);
	}

	/**
	 * Returns a new list and never null. A null input gives an empty list, and sizes that pass
	 * isSupportedSize keep their original order. For example, [MJPEG 640x480, YUYV 640x480, H264
	 * 800x600] gives [MJPEG 640x480].
	 */
	public static List<Size> filterSupportedSizes(List<Size> sizes) {
		List<Size> suportedSizes = new ArrayList<Size>();
		if (sizes != null) {
			for (Size size : sizes) {
				if (isSupportedSize(size)) {
					suportedSizes.add(size);
				}
			}
		}
		return suportedSizes;
	}

	/**
	 * A size passes only if it is non-null, its frameType is one of the three supported types, and
	 * its width and height match a listed resolution exactly. The int frameType is boxed to
	 * Integer for the list lookup.
	 */
	public static boolean isSupportedSize(Size size) {
		return size != null && supportedFrameTypes.contains(size.frameType)
				&& isSupportedResolution(size.width, size.height);
	}

	/**
	 * A linear scan that needs an exact match on both width and height. For example, (1280, 720)
	 * returns true, while (720, 1280) and (1280, 800) return false.
	 */
	public static boolean isSupportedResolution(int w, int h) {
		for (Resolution res : supportedResolutions) {
			if (res.width == w && res.height == h)
				return true;
		}
		return false;
	}

}
