/*
 * Setting that only displays a text, holding it in text and persisting it in SharedPreferences as
 * a String. Values are accepted as String or Number through coerceToString. getSummary and
 * getValue both return the stored text. No constructor takes a Context, so instances are created
 * only from a Parcel.
 */
package com.zaldedor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * 文字列を表示するのみのDeviceSetting
 */
public class DeviceSettingLabel extends DeviceSetting<String> {
	private static final String TAG = DeviceSettingLabel.class.getSimpleName();

	private String text;
	
	public DeviceSettingLabel(final Parcel in) {
		super(in);
		text = in.readString();
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(text);
	}
	
	/**
	 * null stays null and a Number becomes its toString form (for example 42 gives "42"); any
	 * other type throws IllegalArgumentException.
	 */
	protected static String coerceToString(final Object object) {
		String result;
		if (object == null) {
			result = null;
		} else if (object instanceof String) {
			result = (String)object;
		} else if (object instanceof Number) {
			result = object.toString();
		} else {
			throw new IllegalArgumentException("failed to get as int");
		}
		return result;
	}

	@Override
	public String formatValue(final Context context, final Object value) {
		return coerceToString(value);
	}

	@Override
	public String getSummary(final Context context) {
		return text;
	}

	@Override
	public void applyValue(final Context context, final Object value) {
		text = coerceToString(value);
	}

    @Override
    public void initValue(final Context context, final Object defValue) {
		try {
			final SharedPreferences pref = getPreferences(context);
			final String k = getKey();
			final String _defValue = coerceToString(defValue);
			// A null default is written with putString(k, null), which removes the key, so the key
			// stays absent and text ends up null.
			if (!pref.contains(k)) {
				pref.edit()
					.putString(k, _defValue)
					.apply();
			}
			text = pref.getString(k, _defValue);
		} catch (final Exception e) {
			// An unsupported default type, or a stored value that is not a String, ends here, and
			// text keeps its previous value.
			Log.w(TAG, e);
		}
    }

	@Override
	public String getValue() {
		return text;
	}

	public static final Parcelable.Creator<DeviceSettingLabel> CREATOR
			= new Parcelable.Creator<DeviceSettingLabel>() {

		@Override
		public DeviceSettingLabel createFromParcel(final Parcel source) {
			return new DeviceSettingLabel(source);
		}

		@Override
		public DeviceSettingLabel [] newArray(final int size) {
			return new DeviceSettingLabel[size];
		}
	};

}
