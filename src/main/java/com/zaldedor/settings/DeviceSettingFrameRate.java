/*
 * Frame-rate setting whose value is a Size carrying an fps array and a current frame rate,
 * persisted as Gson JSON with value type 7. A new value is either a whole Size or an index into
 * the held Size's fps array, and the summary shows the current frame rate with one decimal.
 */
package com.zaldedor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;

import com.zaldedor.pupilmobile.GsonConst;
import com.serenegiant.camera.Size;

import java.util.Locale;

/**
 * フレームレート設定用のクラス
 */
public class DeviceSettingFrameRate extends DeviceSetting<Size> {
	private static final String TAG = DeviceSettingFrameRate.class.getSimpleName();

	public static final Parcelable.Creator<DeviceSettingFrameRate> CREATOR
		= new Parcelable.Creator<DeviceSettingFrameRate>() {
		@Override
		public DeviceSettingFrameRate createFromParcel(Parcel source) {
			return new DeviceSettingFrameRate(source);
		}

		@Override
		public DeviceSettingFrameRate[] newArray(int size) {
			return new DeviceSettingFrameRate[size];
		}
	};

	/**
	 * Has no initializer, so the Size loaded by initValue during the super constructor is kept.
	 */
	private Size size;

    public DeviceSettingFrameRate(final Context context, final int storeType,
    	final String key, final String title, final String summary,
		final Size defaultValue) {

		super(context, storeType, 7,
			key, title, summary, null,
			defaultValue);
	}

    public DeviceSettingFrameRate(final Parcel source) {
    	super(source);
    	size = source.readParcelable(Size.class.getClassLoader());
    }

    /**
     * A Size is used as given; an Integer picks an entry of the held Size's fps array and sets it
     * as that Size's current rate in place, e.g. fps {15, 30} and index 1 give 30. With no held
     * Size, or any other input, the result is null, and an index outside fps throws
     * ArrayIndexOutOfBoundsException.
     */
    protected Size toSize(final Object sizeParamOrIndexOfSizes) {
		Size result = null;
		if (sizeParamOrIndexOfSizes instanceof Size) {
			result = (Size)sizeParamOrIndexOfSizes;
		} else if (sizeParamOrIndexOfSizes instanceof Integer) {
			final Size newValue = size;
			if (newValue != null) {
				// フレームレートを番号で指定する場合
				newValue.setCurrentFrameRate(newValue.fps[(Integer)sizeParamOrIndexOfSizes]);
				result = newValue;
			}
		}
		return result;
	}

	@Override
	public String formatValue(Context context, final Object sizeParamOrIndexOfSizes) {
		String result = null;
		if (sizeParamOrIndexOfSizes instanceof Size) {
			// Width 4 with one decimal, so 30 gives 30.0 and 7.5 gives a leading space; input that
			// is not a Size returns null.
			result = String.format(Locale.US, "%4.1f", ((Size)sizeParamOrIndexOfSizes).getCurrentFrameRate());
		}
		return result;
	}

	@Override
	public String getSummary(final Context context) {
		return formatValue(context, getValue());
	}

	@Override
	public void applyValue(Context context, final Object sizeParamOrIndexOfSizes) {
		size = toSize(sizeParamOrIndexOfSizes);
	}

	@Override
	public void initValue(final Context context, final Object defaultValue) {
		try {
			final SharedPreferences prefs = getPreferences(context);
			final String key = getKey();
			// 既に保存済みかどうかを確認
			final Gson gson = new Gson();
			// During construction the held size is still null, so only a Size default can seed the
			// stored JSON and an Integer default saves nothing.
			final Size size = toSize(defaultValue);
			// If nothing ends up stored, the read gets an empty string and the size stays null.
			if (!prefs.contains(key) && (size != null))
				prefs.edit().putString(key, gson.toJson(size)).apply();
	    	// 取得
			this.size = gson.fromJson(prefs.getString(key, ""), GsonConst.TYPE_OF_SIZE);
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	@Override
	public Size getValue() {
		return size;
	}

	/**
	 * 現在のサイズ用のフレームレート配列を取得
	 * @return
	 */
	public float[] getFrameRates() {
		final Size size = this.size;
		// Gives an empty array rather than null when no size is held.
		return size != null ? size.fps : new float[0];
	}

//********************************************************************************
//********************************************************************************
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		// Appended after the base fields; the Parcel constructor reads it back with Size's class
		// loader.
		dest.writeParcelable(size, flags);
	}
}
