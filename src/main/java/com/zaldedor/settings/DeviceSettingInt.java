/*
 * Holds one integer device setting that is persisted in SharedPreferences under the setting's key
 * and shown as text. initValue seeds the preference with a default when it is absent and loads it
 * into value. applyValue then replaces value in memory only. getDisplayText and getSummary render
 * value through formatInt, which shows value times scale whenever scale is nonzero. The parcel
 * constructor and writeToParcel carry value, min, max and scale after the base fields, in the same
 * order.
 */
package com.zaldedor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import lib.common.utils.ValueHelper;

import com.serenegiant.preference.PreferenceUtils;

import java.util.Locale;

public class DeviceSettingInt extends DeviceSetting<Integer> {
	private static final String TAG = DeviceSettingInt.class.getSimpleName();

	/**
	 * Starts at 0 until initValue or applyValue assigns it.
	 */
	private int value;

	/**
	 * The bounds are only reported by getMin and getMax; nothing in this class clamps value to
	 * them.
	 */
	private int min = 0;
	private int max = 100;
	private float scale = 0;

	public DeviceSettingInt(final Context context,
							final int deviceType, final String key,
							final String title, final String format, final int defValue) {

		this(context, deviceType, key, title, format, null, defValue);
	}

	public DeviceSettingInt(final Context context,
							final int deviceType, final String key,
							final String title, final String format,
							final String summary, final int defValue) {

		super(context, deviceType, 3, key, title, format, summary,
				Integer.valueOf(defValue));
	}

	public DeviceSettingInt(final Parcel in) {
		super(in);
		// These reads must follow the order writeToParcel writes in: value, min, max, scale.
		value = in.readInt();
		min = in.readInt();
		max = in.readInt();
		scale = in.readFloat();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(value);
		dest.writeInt(min);
		dest.writeInt(max);
		dest.writeFloat(scale);
	}

	protected String formatInt(final Context context, final int value) {
		String result;
		// With scale 0 the format receives an int; otherwise it receives a float, so a "%d" format
		// combined with a nonzero scale throws IllegalFormatConversionException.
		if (scale == 0) {
			if (TextUtils.isEmpty(format))
				result = String.format(Locale.US, "%d", value);
			else
				result = String.format(Locale.US, format, value);
		} else {
			// Example: value 25 with scale 0.1 gives 2.5, shown as "2.500000" by the default "%f";
			// Locale.US keeps the period as the decimal separator.
			final float t = value * scale;
			if (TextUtils.isEmpty(format))
				result = String.format(Locale.US, "%f", t);
			else
				result = String.format(Locale.US, format, t);
		}
		return result;
	}

	@Override
	public String formatValue(final Context context, final Object val) {
		return formatInt(context, ValueHelper.asInt(val, value));
	}

	public void setRange(final int min, final int max) {
		this.min = min;
		this.max = max;
		scale = 0;
	}

	public void setRangeWithScale(final int min, final int max, final float scale) {
		this.min = min;
		this.max = max;
		this.scale = scale;
	}

	@Override
	public String getSummary(final Context context) {
		return getDisplayText(context);
	}

	@Override
	public void applyValue(final Context context, final Object val) {
		value = ValueHelper.asInt(val, value);
	}

	@Override
	public void initValue(final Context context, final Object defValue) {
		try {
			final SharedPreferences pref = getPreferences(context);
			final String k = getKey();
			final int _defValue = ValueHelper.asInt(defValue, value);
			// Only a missing key is seeded, so a value saved earlier survives; apply() updates the
			// in-memory preferences at once, so the read below already sees the default.
			if (!pref.contains(k)) {
				pref.edit()
					.putInt(k, _defValue)
					.apply();
			}
			value = PreferenceUtils.getInt(pref, k, _defValue);
		} catch (final Exception e) {
			// On any failure value keeps whatever it held before the call.
			Log.w(TAG, e);
		}
	}

	public String getDisplayText(final Context context) {
		return formatInt(context, value);
	}

	@Override
	public Integer getValue() {
		return value;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	public static final Parcelable.Creator<DeviceSettingInt> CREATOR
		= new Parcelable.Creator<DeviceSettingInt>() {
		@Override
		public DeviceSettingInt createFromParcel(final Parcel source) {
			return new DeviceSettingInt(source);
		}
		@Override
		public DeviceSettingInt [] newArray(final int size) {
			return new DeviceSettingInt[size];
		}
	};
}
