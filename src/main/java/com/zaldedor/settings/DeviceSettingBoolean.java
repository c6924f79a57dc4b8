/*
 * Boolean setting held as an int and stored in preferences as 1 or 0, with value type 2. Incoming
 * values go through ValueHelper.asBoolean with the current value as fallback, and the summary is
 * the current value shown either as the localized on/off string or through the optional format.
 */
package com.zaldedor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import lib.common.utils.ValueHelper;

import com.zaldedor.common.R;
import com.serenegiant.preference.PreferenceUtils;

import java.util.Locale;

/**
 * boolean値の設定用クラス
 */
public class DeviceSettingBoolean extends DeviceSetting<Boolean> {
	private static final String TAG = DeviceSettingBoolean.class.getSimpleName();

	public static final Parcelable.Creator<DeviceSettingBoolean> CREATOR
    	= new Parcelable.Creator<DeviceSettingBoolean> () {
		@Override
		public DeviceSettingBoolean createFromParcel(final Parcel source) {
			return new DeviceSettingBoolean(source);
		}

		@Override
		public DeviceSettingBoolean[] newArray(final int size) {
			return new DeviceSettingBoolean[size];
		}
    };

    /**
     * Has no initializer, so what initValue stores during the super constructor is not reset
     * afterwards; before that it reads 0, making the fallback at construction false.
     */
    private int value;

	public DeviceSettingBoolean(final Context context, final int storeType,
		final String key, final String title, final String summary,
		final boolean defaultValue) {

		this(context, storeType, key, title, summary, null, defaultValue);
	}

    public DeviceSettingBoolean(final Context context, final int storeType,
    	final String key, final String title, final String summary,
    	final String format, final boolean defaultValue) {

		super(context, storeType, 2,
			key, title, summary, format,
			defaultValue);
	}

    public DeviceSettingBoolean(final Parcel source) {
    	super(source);
    	value = source.readInt();
    }

	@Override
	public String formatValue(Context context, final Object value) {
		return formatBoolean(context, ValueHelper.asBoolean(value, this.value != 0));
	}

	/**
	 * booleanを文字列に変換
	 * @param context
	 * @param value
	 * @return
	 */
	protected String formatBoolean(final Context context, final boolean value) {
		// Without a format the on/off string resource is used; otherwise the boolean is the format
		// argument, so a format of %b gives true or false.
		if (TextUtils.isEmpty(format)) {
			return context.getString(value
				? R.string.setting_boolean_on : R.string.setting_boolean_off);
		} else {
			return String.format(Locale.US, format, value);
		}
	}

	@Override
	public String getSummary(final Context context) {
		// Unlike the base class, the summary is the formatted current value rather than the
		// summary text.
		return formatCurrentValue(context);
	}

	/**
	 * 値を保持
	 */
	@Override
	public void applyValue(Context context, final Object value) {
		this.value = (ValueHelper.asBoolean(value, this.value != 0) ? 1 : 0);
	}

	/**
	 * SharedPreferencesから値を読み込む(未保存ならdefaultValueを保存する)
	 */
	@Override
	public void initValue(final Context context, final Object defaultValue) {
		try {
			final SharedPreferences prefs = getPreferences(context);
			final String key = getKey();
	    	// When the key is absent the default is written first, so the read below returns it
	    	// and later loads find it; any failure is logged and leaves value unchanged.
	    	final int defValue = ValueHelper.asBoolean(defaultValue, value != 0) ? 1 : 0;
	    	if (!prefs.contains(key))
				prefs.edit().putInt(key, defValue).apply();
	    	value = PreferenceUtils.getInt(prefs, key, defValue);
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * 値を文字列に変換して取得
	 * @param context
	 * @return
	 */
	public String formatCurrentValue(final Context context) {
		return formatValue(context, value);
	}

	/**
	 * 値を取得
	 * @return
	 */
	@Override
	public Boolean getValue() {
		return value != 0;
	}

//********************************************************************************
//********************************************************************************
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		// Appended after the base fields, matching the read in the Parcel constructor.
		dest.writeInt(value);
	}
}
