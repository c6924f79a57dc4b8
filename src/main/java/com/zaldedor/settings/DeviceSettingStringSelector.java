/*
 * String setting whose allowed values each map to a StringValueInfo that supplies a caption.
 * initValue loads the stored string from SharedPreferences and applyValue replaces it in memory.
 * formatValue and getDisplayText find the caption by scanning the entries for an equal value.
 * Every access to the table locks the table itself. Parceling writes value then a Bundle with the
 * entries as an array; no constructor takes a Context, so instances are created only from a
 * Parcel.
 */
package com.zaldedor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class DeviceSettingStringSelector extends DeviceSetting<String> {
	private static final String TAG = DeviceSettingStringSelector.class.getSimpleName();

	private String value;
	/**
	 * Keyed by StringValueInfo.value; HashMap also accepts a null key.
	 */
	private final HashMap<String, StringValueInfo> values;

	public DeviceSettingStringSelector(final Parcel in) {
		super(in);
		value = in.readString();
		values = new HashMap<>();
		final Bundle args = in.readBundle(StringValueInfo.class.getClassLoader());
		try {
			final Parcelable[] _values
				= args != null ? args.getParcelableArray("DeviceSettingStringSelector_mValues") : null;
			final int n = _values != null ? _values.length : 0;
			synchronized (values) {
				for (int i = 0; i < n; i++) {
					if (_values[i] != null) {
						// Entries are rekeyed by their value, so duplicates leave only the last
						// one.
						values.put(((StringValueInfo)_values[i]).value, (StringValueInfo)_values[i]);
					}
				}
			}
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(value);
		final Bundle args = new Bundle();
		int n;
		synchronized (values) {
			n = values.size();
			if (n > 0) {
				try {
					final StringValueInfo[] _values = new StringValueInfo[n];
					// n is reused as the write position; HashMap order is unspecified, which does
					// not matter because the reader rekeys by value.
					n = 0;
					for (final Iterator<StringValueInfo> iterator = values.values().iterator(); iterator.hasNext(); n++) {
						_values[n] = iterator.next();
					}
					args.putParcelableArray("DeviceSettingStringSelector_mValues", _values);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
		}
		dest.writeBundle(args);
	}

	@Override
	public String formatValue(final Context context, final Object val) {
		String caption = null;
		synchronized (values) {
			for (final StringValueInfo info : values.values()) {
				// val is compared with equals against a String, so a non-String argument such as
				// Integer 5 never matches "5"; a null val matches the entry whose value is null.
				if (((info.value != null) && info.value.equals(val))
					|| ((info.value == null) && (val == null))) {
					caption = info.getCaption(context);
					break;
				}
			}
		}
		return caption;
	}

	protected String toStringValue(final Object value) {
		// null and "" become null, and any other object becomes its toString text, for example
		// Integer 3 gives "3".
		return value != null && (!(value instanceof String) || !TextUtils.isEmpty((String)value)) ? value.toString() : null;
	}

	@Override
	public String getSummary(final Context context) {
		return getDisplayText(context);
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
			// When the default converts to null, putString(k, null) removes the key, so value ends
			// up null.
			if (!pref.contains(k)) {
				pref.edit()
					.putString(k, _defValue)
					.apply();
			}
			value = pref.getString(k, toStringValue(defValue));
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
    }

	public String getDisplayText(final Context context) {
		return formatValue(context, value);
	}

	@Override
	public String getValue() {
		return value;
	}

	public static final Parcelable.Creator<DeviceSettingStringSelector> CREATOR
		= new Parcelable.Creator<DeviceSettingStringSelector>() {

		@Override
		public DeviceSettingStringSelector createFromParcel(final Parcel source) {
			return new DeviceSettingStringSelector(source);
		}

		@Override
		public DeviceSettingStringSelector [] newArray(final int size) {
			return new DeviceSettingStringSelector[size];
		}
	};

}
