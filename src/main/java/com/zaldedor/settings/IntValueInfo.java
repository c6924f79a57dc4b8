/*
 * One choice for DeviceSettingIntSelector: an integer value with a caption given either as text or
 * as a string resource id, resolved on demand by getCaption. Parceling writes value, caption_id
 * and caption in the order the parcel constructor reads them.
 */
package com.zaldedor.settings;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * DeviceSettingIntSelector関係で使う選択リスト用のParcelable
 */
public class IntValueInfo implements Parcelable  {

	public final int value;
	public String caption;
	/**
	 * Zero means no resource, and getCaption then returns caption as it is, possibly null.
	 */
	public final int caption_id;

	/**
	 *
	 * @param _value
	 * @param _captionId res id for caption
	 */
	public IntValueInfo(final int _value, final int _captionId) {
		value = _value;
		caption_id = _captionId;
	}

	public IntValueInfo(final int _value, final String _caption) {
		value = _value;
		caption_id = 0;
		caption = _caption;
	}

	public IntValueInfo(final Parcel source) {
		value = source.readInt();
		caption_id = source.readInt();
		caption = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCaption(final Context context) {
		if (TextUtils.isEmpty(caption) && (caption_id != 0)) {
			// The resolved text is cached in caption, so the resource is read only once.
			caption = context.getString(caption_id);
		}
		return caption;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(value);
		dest.writeInt(caption_id);
		// A null caption is written as "", so after unparceling getCaption resolves the resource
		// again instead of returning an empty caption.
		dest.writeString(caption != null ? caption : "");
	}

	@SuppressWarnings("hiding")
	public static final Creator<IntValueInfo> CREATOR = new Creator<IntValueInfo>() {
		@Override
		public IntValueInfo[] newArray(final int size) {
			return new IntValueInfo[size];
		}

		@Override
		public IntValueInfo createFromParcel(final Parcel in) {
			return new IntValueInfo(in);
		}
	};

}
