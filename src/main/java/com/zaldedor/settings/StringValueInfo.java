/*
 * One choice for DeviceSettingStringSelector: a string value, possibly null, with a caption given
 * as text or as a string resource id that getCaption resolves on first use and caches. Parceling
 * writes value, caption_id and caption in the same order the parcel constructor reads them.
 */
package com.zaldedor.settings;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class StringValueInfo implements Parcelable  {

	public final  String value;
	public String caption;
	/**
	 * Zero means no resource, and getCaption then returns caption as it is.
	 */
	public final int caption_id;

	public StringValueInfo(final String _value, final int _captionId) {
		value = _value;
		caption_id = _captionId;
	}

	public StringValueInfo(final String _value, final String _caption) {
		value = _value;
		caption_id = 0;
		caption = _caption;
	}

	public StringValueInfo(final Parcel source) {
		value = source.readString();
		caption_id = source.readInt();
		caption = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCaption(final Context context) {
		if (TextUtils.isEmpty(caption) && (caption_id != 0)) {
			caption = context.getString(caption_id);
		}
		return caption;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(value);
		dest.writeInt(caption_id);
		// A null caption becomes "", which getCaption treats as unresolved and fills from
		// caption_id.
		dest.writeString(caption != null ? caption : "");
	}

	@SuppressWarnings("hiding")
	public static final Creator<StringValueInfo> CREATOR = new Creator<StringValueInfo>() {
		@Override
		public StringValueInfo[] newArray(final int size) {
			return new StringValueInfo[size];
		}

		@Override
		public StringValueInfo createFromParcel(final Parcel in) {
			return new StringValueInfo(in);
		}
	};

}
