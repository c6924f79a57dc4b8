/*
 * Free-text setting persisted in SharedPreferences as a String. initValue loads the stored text.
 * applyValue and assignValue replace it in memory only. formatValue converts its argument and
 * passes it through formatString, which returns it unchanged, while getSummary and getValue return
 * the raw text.
 */
package com.zaldedor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

public class DeviceSettingString extends DeviceSetting<String> {
	private static final String TAG = DeviceSettingString.class.getSimpleName();

	private String value;

	public DeviceSettingString(final Context context,
							   final int deviceType, final String key,
							   final String title, final String format, final String defValue) {

		super(context, deviceType, 1, key, title, format, null, defValue);
	}

	public DeviceSettingString(final Parcel in) {
		super(in);
		value = in.readString();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(value);
	}


	/**
	 * null stays null and a Number becomes its toString text (for example 7 gives "7"); any other
	 * type throws IllegalArgumentException.
	 */
	protected static String toStringValue(final Object value) {
		String result;
		if (value == null) {
			result = null;
		} else if (value instanceof String) {
			result = (String)value;
		} else if (value instanceof Number) {
			result = value.toString();
		} else {
			throw new IllegalArgumentException("failed to get as int");
		}
		return result;
	}

	@Override
	public String formatValue(final Context context, final Object val) {
		return formatString(context, toStringValue(val));
	}

	protected String formatString(final Context context, final String value) {
		return value;
	}

	/**
	 * 文字列を設定、nullまたは空なら空文字列にする
	 * @param value
	 */
	public void assignValue(final String value) {
		// Unlike applyValue, which can store null, this never leaves value null.
		this.value = !TextUtils.isEmpty(value) ? value : "";
	}
	
	@Override
	public String getSummary(final Context context) {
		return value;
	}

	@Override
	public void applyValue(final Context context, final Object val) {
		value = toStringValue(val);
	}

    @Override
    public void initValue(final Context context, final Object defValue) {
		try {
			final SharedPreferences pref = getPreferences(context);
			final String k = getKey();
			final String _defValue = toStringValue(defValue);
			// A null default goes through putString(k, null), which removes the key, so the key
			// stays absent and value ends up null.
			if (!pref.contains(k)) {
				pref.edit()
					.putString(k, _defValue)
					.apply();
			}
			value = pref.getString(k, toStringValue(defValue));
		} catch (final Exception e) {
			// Covers an unsupported default type and a stored value that is not a String; value
			// keeps its previous content.
			Log.w(TAG, e);
		}
    }

	@Override
	public String getValue() {
		return value;
	}
	
	public static final Parcelable.Creator<DeviceSettingString> CREATOR
		= new Parcelable.Creator<DeviceSettingString>() {
		@Override
		public DeviceSettingString createFromParcel(final Parcel source) {
			return new DeviceSettingString(source);
		}
		@Override
		public DeviceSettingString [] newArray(final int size) {
			return new DeviceSettingString[size];
		}
	};
}
