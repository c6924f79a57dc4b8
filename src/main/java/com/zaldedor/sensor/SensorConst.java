/*
 * Translates between control names and integer control ids, and from error codes to localized
 * messages. Names in this class's own table take priority, then UVCConst and CameraConst are tried
 * in that order, with 0 or an empty name meaning not found. getBaseControlName mirrors
 * controlIdMap by hand, so a control added to one must be added to the other.
 */
package com.zaldedor.sensor;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.zaldedor.common.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SensorConst {

	/**
	 * Ids for the base controls handled here; they only need to match the cases in
	 * getBaseControlName.
	 */
	private static final Map<String, Integer> controlIdMap;
	static {
		controlIdMap = new HashMap<String, Integer>();
		controlIdMap.put("capture_session_name", -16777215);
		controlIdMap.put("local_capture", -16777214);
		controlIdMap.put("streaming", -16777212);
		controlIdMap.put("publish_h264", -16777184);
		controlIdMap.put("publish_h264_target_fps", -16777152);
		controlIdMap.put("publish_h264_target_bpp", -16777088);
	}

	/**
	 * 制御名からSensorIdに対応するid値を取得する
	 */
	private static int controlIdFor(@Nullable final String controlName) {
		// A null or unknown name returns 0, the not-found value.
		return controlIdMap.containsKey(controlName) ? controlIdMap.get(controlName) : 0;
	}

	/**
	 * Reads the name from control_id; when the key is absent, the fallbacks receive a null name. A
	 * base name such as streaming resolves here and never reaches the UVC or camera tables.
	 */
	public static int getControlId(final JSONObject jsonObject) {
		int result = 0;
		String controlName = null;
		if (jsonObject.has("control_id")) {
			controlName = jsonObject.optString("control_id");
			result = controlIdFor(controlName);
		}
		if (result == 0) {
			// if the control name is unknown, try to get control id from controlName

			// use UVCSensor constants
			result = UVCConst.getControlCode(controlName);
		}
		if (result == 0) {
			// use CameraSensor const
			result = CameraConst.getControlCode(controlName);
		}
		return result;
	}

	static private String getBaseControlName(final int controlId) {
		String result;
		switch (controlId) {
		case -16777214:
			result = "local_capture";
			break;
		case -16777212:
			result = "streaming";
			break;
		case -16777184:
			result = "publish_h264";
			break;
		case -16777152:
			result = "publish_h264_target_fps";
			break;
		case -16777088:
			result = "publish_h264_target_bpp";
			break;
		case -16777215:
			result = "capture_session_name";
			break;
		default:
			result = null;
		}
		return result;
	}

	/**
	 * Holds a string resource id and resolves the text only when asked, so the table can be built
	 * without a Context.
	 */
	private static final class ErrorRec {
		private final int messageResId;
		private ErrorRec(final int resId) {
			messageResId = resId;
		}
		public String getMessage(@Nullable final Context context) {
			return context != null ? context.getString(messageResId) : "internal error(Context is null)";
		}
	}
	private static final ErrorRec ERROR_OTHER = new ErrorRec(R.string.ERROR_ERROR_OTHER_MSG);
	private static final SparseArray<ErrorRec> errorRecords = new SparseArray<ErrorRec>();
	static {
		errorRecords.put(0, new ErrorRec(R.string.ERROR_SUCCESS_MSG));
		errorRecords.put(0, new ErrorRec(R.string.ERROR_SUCCESS_MSG));
		errorRecords.put(-1, new ErrorRec(R.string.ERROR_UVC_ERROR_IO_MSG));
		errorRecords.put(-2, new ErrorRec(R.string.ERROR_UVC_ERROR_INVALID_PARAM_MSG));
		errorRecords.put(-3, new ErrorRec(R.string.ERROR_UVC_ERROR_ACCESS_MSG));
		errorRecords.put(-4, new ErrorRec(R.string.ERROR_UVC_ERROR_NO_DEVICE_MSG));
		errorRecords.put(-5, new ErrorRec(R.string.ERROR_UVC_ERROR_NOT_FOUND_MSG));
		errorRecords.put(-6, new ErrorRec(R.string.ERROR_UVC_ERROR_BUSY_MSG));
		errorRecords.put(-7, new ErrorRec(R.string.ERROR_UVC_ERROR_TIMEOUT_MSG));
		errorRecords.put(-8, new ErrorRec(R.string.ERROR_UVC_ERROR_OVERFLOW_MSG));
		errorRecords.put(-9, new ErrorRec(R.string.ERROR_UVC_ERROR_PIPE_MSG));
		errorRecords.put(-10, new ErrorRec(R.string.ERROR_UVC_ERROR_INTERRUPTED_MSG));
		errorRecords.put(-11, new ErrorRec(R.string.ERROR_UVC_ERROR_NO_MEM_MSG));
		errorRecords.put(-12, new ErrorRec(R.string.ERROR_UVC_ERROR_NOT_SUPPORTED_MSG));
		errorRecords.put(-50, new ErrorRec(R.string.ERROR_UVC_ERROR_INVALID_DEVICE_MSG));
		errorRecords.put(-51, new ErrorRec(R.string.ERROR_UVC_ERROR_INVALID_MODE_MSG));
		errorRecords.put(-52, new ErrorRec(R.string.ERROR_UVC_ERROR_CALLBACK_EXISTS_MSG));
		errorRecords.put(-99, new ErrorRec(R.string.ERROR_UVC_ERROR_OTHER_MSG));
		errorRecords.put(-1000, new ErrorRec(R.string.ERROR_INVALID_SENSOR_ID_MSG));
		errorRecords.put(-1010, new ErrorRec(R.string.ERROR_NOT_SUPPORTED_MSG));
		errorRecords.put(-1020, new ErrorRec(R.string.ERROR_NO_PERMISSION_MSG));
		errorRecords.put(-1030, new ErrorRec(R.string.ERROR_INVALID_ARGUMENT_MSG));
		errorRecords.put(-1040, new ErrorRec(R.string.ERROR_TIMEOUT_MSG));
		errorRecords.put(-1050, new ErrorRec(R.string.ERROR_UNEXPECTED_REQUEST_MSG));
		errorRecords.put(-1060, new ErrorRec(R.string.ERROR_UNEXPECTED_STATE_MSG));
		errorRecords.put(-1070, new ErrorRec(R.string.ERROR_UNKNOWN_CONTROL));
		errorRecords.put(-1080, new ErrorRec(R.string.ERROR_READONLY));
		errorRecords.put(-2000, new ErrorRec(R.string.ERROR_RECORDING));
		errorRecords.put(-3000, new ErrorRec(R.string.ERROR_PUBLISHING));
		errorRecords.put(-9999, new ErrorRec(R.string.ERROR_ERROR_OTHER_MSG));
	}
	/**
	 * エラーコードからエラーメッセージを取得
	 */
	public static String getErrorMessage(@Nullable final Context context, final int errCode) {
		// Codes without an entry give the fixed text "unknown error"; a null Context gives a fixed
		// internal-error text instead of a resource lookup.
		final ErrorRec rec = errorRecords.get(errCode, null);
		return rec != null ? rec.getMessage(context) : "unknown error";
	}

	/**
	 * コントロール名を取得する
	 */
	public static String getControlName(final int controlId) {
		// An id from the base table wins; otherwise UVC names are tried before camera names, and
		// the camera result is returned as is.
		String result = getBaseControlName(controlId);
		if (TextUtils.isEmpty(result)) {
			// use UVCSensor constants
			result = UVCConst.getControlName(controlId);
		}
		if (TextUtils.isEmpty(result)) {
			// use CameraSensor const
			result = CameraConst.getControlName(controlId);
		}
		return result;
	}

	/**
	 * Converts the id to a name and then looks it up only in UVCConst, so a camera or base control
	 * id is resolved by name against the UVC table.
	 */
	public static FuncInfo getFuncInfo(final int controlId) {
		final String controlName = getControlName(controlId);
		return UVCConst.getFuncInfo(controlName);
	}
}
