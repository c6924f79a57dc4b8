/*
 * Resolution choice stored as an index into a list of camera Size entries. setSizes supplies the
 * list and initValue loads the index from SharedPreferences. applyValue sets the index and also
 * saves the chosen Size as JSON under a separate preference key. formatSize turns an index into
 * text made of the frame type description and width x height, or null for an index outside the
 * list. Every list access locks the list itself, and parceling carries value followed by a Bundle
 * holding the list.
 */
package com.zaldedor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;

import com.zaldedor.pupilmobile.PupilMobileConst;
import com.serenegiant.camera.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceSettingResolution extends DeviceSetting<Integer> {
	private static final String TAG = DeviceSettingResolution.class.getSimpleName();

	/**
	 * An index into sizes, not a dimension; it may point outside the list, in which case
	 * formatSize and getSelectedSize return null.
	 */
	private int value;
	private final ArrayList<Size> sizes;

	public DeviceSettingResolution(final Context context,
								   final int deviceType, final String key,
								   final String title, final String format, final int defValue) {

		super(context, deviceType, 6, key, title, format, null,
				Integer.valueOf(defValue));

		sizes = new ArrayList<Size>();
	}

	public DeviceSettingResolution(final Parcel in) {
		super(in);
		value = in.readInt();
		sizes = new ArrayList<Size>();
		// Passing the Size class loader lets the Bundle recreate the Size objects.
		final Bundle args = in.readBundle(Size.class.getClassLoader());
		try {
			final List<Size> _values
				= args != null ? args.getParcelableArrayList("DeviceSettingResolution_mValues") : null;
			if (_values != null) {
				synchronized (sizes) {
					for (final Size size : _values) {
						if (size != null) {
							sizes.add(size);
						}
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
		final Bundle args = new Bundle();
		int n;
		synchronized (sizes) {
			n = sizes.size();
			if (n > 0) {
				try {
					args.putParcelableArrayList("DeviceSettingResolution_mValues", sizes);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
		}
		// Written even when the list is empty so the reader's readBundle stays aligned.
		dest.writeBundle(args);
	}

	/**
	 * coerce to int
	 * @param value
	 * @return index, -1 if value is not a number
	 */
	@SuppressWarnings("boxing")
	protected int toIndex(final Object value) {
		int result;
		if (value == null) { // null selects index 0
			result = 0;
		} else if (value instanceof Integer) {
			result = (Integer)value;
		} else if (value instanceof Number) {
			result = ((Number)value).intValue();
		} else {
			result = -1;
		}
		return result;
	}

	/**
	 * Format the Size specified by index
	 * @param value
	 * @return null if invalid value
	 */
	protected String formatSize(final Context context, final int value) {
		String caption = null;
		Size size;
		synchronized (sizes) {
			// The bounds check makes -1 and indexes past the end yield null instead of throwing.
			size = value >= 0 && value < sizes.size() ? sizes.get(value) : null;
		}
		if (size != null) {
			// Example: a 1280 by 720 size gives the frame type text followed by " 1280x720".
			caption = String.format(Locale.US, "%s %dx%d",
					PupilMobileConst.describeFrameType(size), size.width, size.height);
		}
		return caption;
	}

	@Override
	public String formatValue(final Context context, final Object value) {
		return formatSize(context, toIndex(value));
	}

	public void setSizes(final List<Size> sizes_) {
		synchronized (sizes) {
			sizes.clear();
			// The list's contents are copied into sizes; passing null simply empties it.
			if (sizes_ != null) {
				sizes.addAll(sizes_);
			}
		}
	}

	@Override
	public String getSummary(final Context context) {
		return formatSize(context, getValue());
	}

	@Override
	public void applyValue(final Context context, final Object value) {
		this.value = toIndex(value);
		synchronized (sizes) {
			// Only an in-range index rewrites the stored JSON; otherwise value still changes but
			// the previous JSON stays.
			final Size size = this.value >= 0 && this.value < sizes.size() ? sizes.get(this.value) : null;
			if (size != null) {
				final Gson serializer = new Gson();
				// The JSON goes under a fixed key, separate from this setting's own key, which
				// this method does not write.
				getPreferences(context)
					.edit()
					.putString("app_key_uvc_current_size", serializer.toJson(size))
					.apply();
			}
		}
	}

	@Override
    public void initValue(final Context context, final Object defValue) {
		try {
			final SharedPreferences pref = getPreferences(context);
			final String k = getKey();
			final int _defValue = toIndex(defValue);
			// Only a missing key is seeded; an index saved earlier is kept.
			if (!pref.contains(k)) {
				pref.edit()
					.putInt(k, _defValue)
					.apply();
			}
			value = pref.getInt(k, toIndex(defValue));
		} catch (final Exception e) {
			// A stored value that is not an int makes getInt throw ClassCastException, caught here
			// with value left unchanged.
			Log.w(TAG, e);
		}
    }

	@Override
	public Integer getValue() {
		return value;
	}

	/**
	 * Returns null when value is out of range, for example before setSizes has filled the list.
	 */
	public Size getSelectedSize() {
		synchronized (sizes) {
			return value >= 0 && value < sizes.size() ? sizes.get(value) : null;
		}
	}

	/**
	 * 対応サイズを取得
	 * @return
	 */
	public ArrayList<Size> getSizes() {
		synchronized (sizes) {
			// Returns the internal list itself, so callers that edit it change this setting's
			// choices.
			return sizes;
		}
	}

	public static final Parcelable.Creator<DeviceSettingResolution> CREATOR
			= new Parcelable.Creator<DeviceSettingResolution>() {

		@Override
		public DeviceSettingResolution createFromParcel(final Parcel source) {
			return new DeviceSettingResolution(source);
		}

		@Override
		public DeviceSettingResolution[] newArray(final int size) {
			return new DeviceSettingResolution[size];
		}
	};

}
