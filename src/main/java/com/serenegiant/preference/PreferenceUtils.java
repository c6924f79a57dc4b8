package com.serenegiant.preference;

import android.content.SharedPreferences;

import lib.common.utils.ValueHelper;

/**
 * Preferenceからの値取得の際にExceptionが発生したときの対策
 *
 */
public class PreferenceUtils {

	/**
	 * Preferenceからの値の取得時にInteger/Stringの両方に対応させる
	 * @param preferences
	 * @param key
	 * @param default_value
	 * @return
	 */
	public static int getInt(final SharedPreferences preferences, final String key, final int default_value) {
		// A null preferences or a missing key yields default_value. A value stored under another
		// type makes getInt throw ClassCastException, and the raw stored value is then passed to
		// ValueHelper.asInt with the same default.
		int result = default_value;
		if ((preferences != null) && preferences.contains(key)) {
			try {
				result = preferences.getInt(key, default_value);
			} catch (final Exception e) {
				result = ValueHelper.asInt(getValue(preferences, key, Integer.valueOf(default_value)), default_value);
			}
		}
		return result;
	}
	/**
	 * SharedPreferenceに保存している値を直接取得する
	 * @param preferences
	 * @param key
	 * @param default_value
	 * @return
	 */
	public static final Object getValue(final SharedPreferences preferences, final String key, final Object default_value) {
		// contains() separates a missing key from a stored one. The value is returned as stored,
		// in whatever type it was saved.
		return ((preferences != null) && preferences.contains(key))
			? preferences.getAll().get(key) : default_value;
	}

	/**
	 * booleanに関してもExceptionでるようなぞくしているので上記と同じ処置をしておく
	 * @param preferences
	 * @param key
	 * @param default_value
	 * @return
	 */
	public static boolean getBoolean(final SharedPreferences preferences, final String key, final boolean default_value) {
		boolean result = default_value;
		if ((preferences != null) && preferences.contains(key)) {
			try {
				// Same fallback as getInt, e.g. for a boolean that was saved as a String.
				result = preferences.getBoolean(key, default_value);
			} catch (final Exception e) {
				result = ValueHelper.asBoolean(getValue(preferences, key, Boolean.valueOf(default_value)), default_value);
			}
		}
		return result;
	}

}
