/*
 * Integer setting whose allowed values form a list, each paired with an IntValueInfo that supplies
 * the caption shown for it. setValues fills the lookup table and initValue loads the stored
 * integer from SharedPreferences. findCaption turns an integer into its caption for
 * getDisplayText, getSummary and formatValue. Every access to the table locks the table itself.
 * Parceling writes value followed by a Bundle holding the entries as an array, and the parcel
 * constructor rebuilds the table from that array.
 */
package com.zaldedor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import lib.common.utils.ValueHelper;

import com.serenegiant.preference.PreferenceUtils;

import java.util.Map;

public class DeviceSettingIntSelector extends DeviceSetting<Integer> {
	private static final String TAG = DeviceSettingIntSelector.class.getSimpleName();

	private int value;
	/**
	 * Keyed by IntValueInfo.value, so a lookup by the setting's integer finds its caption
	 * directly.
	 */
	private final SparseArray<IntValueInfo> values;
	
	public DeviceSettingIntSelector(final Context context,
		final int deviceType, final String key,
		final String title, final String format, final int defValue) {
		
		super(context, deviceType, 4, key, title, format, null,
			Integer.valueOf(defValue));
		values = new SparseArray<>();
	}
	
	public DeviceSettingIntSelector(final Parcel in) {
		super(in);
		value = in.readInt();
		values = new SparseArray<IntValueInfo>();
		// Passing this class loader lets the Bundle recreate the IntValueInfo objects when it is
		// unparceled.
		final Bundle args = in .readBundle(IntValueInfo.class.getClassLoader());
		try {
			final Parcelable[] _values
				= args != null ? args.getParcelableArray("DeviceSettingIntSelector_mValues") : null;
			final int n = _values != null ? _values.length : 0;
			synchronized (values) {
				for (int i = 0; i < n; i++) {
					final IntValueInfo info = (IntValueInfo)_values[i];
					if (info != null) {
						// Entries are rekeyed by their own value, so two entries with the same
						// value leave only the last one; an element of another type raises
						// ClassCastException, which is logged, and the elements after it are
						// skipped.
						values.put(info.value, info);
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
		dest.writeInt(value);
		// The Bundle is written even when the table is empty so the reader's readBundle stays
		// aligned; an empty Bundle yields a null array and zero entries.
		final Bundle args = new Bundle();
		int n;
		synchronized (values) {
			n = values.size();
			if (n > 0) {
				try {
					final IntValueInfo[] _values = new IntValueInfo[n];
					for (int i = 0; i < n; i++ ) {
						_values[i] = values.valueAt(i);
					}
					args.putParcelableArray("DeviceSettingIntSelector_mValues", _values);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
		}
		dest.writeBundle(args);
	}
	
	/**
	 * valueに対応するIntValueInfoのキャプションを取得
	 * @param value
	 * @return
	 */
	protected String findCaption(final Context context, final int value) {
		// Stays null when value has no entry, or when its entry has neither caption text nor a
		// resource id.
		String caption = null;
		synchronized (values) {
			final IntValueInfo info = values.get(value);
			if (info != null) {
				caption = info.getCaption(context);
			}
		}
		return caption;
	}

	@Override
	public String formatValue(final Context context, final Object val) {
		return findCaption(context, ValueHelper.asInt(val, value));
	}

	/**
	 * 有効なint値とそれを表示するためのIntValueInfoのペアを設定
	 * @param maps
	 */
	public void setValues(final Map<Integer, IntValueInfo> maps) {
		synchronized (values) {
			values.clear();
			// This loop variable shadows the field, which is why the field is reached through
			// this.values below.
			for (final Map.Entry<Integer, IntValueInfo> values: maps.entrySet()) {
				try {
					// A null map key fails when it is unboxed to int; the exception is caught and
					// only that entry is skipped.
					this.values.put(values.getKey(), values.getValue());
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
		}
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
			// A stored value is kept; the default is written only when the key is missing.
			if (!pref.contains(k)) {
				pref.edit()
					.putInt(k, _defValue)
					.apply();
			}
			value = PreferenceUtils.getInt(pref, k, _defValue);
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	public String getDisplayText(final Context context) {
		return findCaption(context, value);
	}

	@Override
	public Integer getValue() {
		return value;
	}

	public SparseArray<IntValueInfo> getValues() {
		synchronized (values) {
			// Returns the internal array itself, so changes made through it alter this setting's
			// choices.
			return values;
		}
	}
	
	public static final Parcelable.Creator<DeviceSettingIntSelector> CREATOR
		= new Parcelable.Creator<DeviceSettingIntSelector>() {

		@Override
		public DeviceSettingIntSelector createFromParcel(final Parcel source) {
			return new DeviceSettingIntSelector(source);
		}

		@Override
		public DeviceSettingIntSelector [] newArray(final int size) {
			return new DeviceSettingIntSelector[size];
		}
	};
	
}
