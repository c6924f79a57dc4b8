/*
 * Carries a Throwable across a Parcel using Java serialization. CREATOR rebuilds it through the
 * protected constructor.
 */
package com.zaldedor.zmq;

import android.os.Parcel;
import android.os.Parcelable;

public class ZmqError implements Parcelable {

	private final Throwable throwable;

	protected ZmqError(Parcel in) {
		// Must mirror writeToParcel exactly: one serializable value, cast back to Throwable.
		this.throwable = (Throwable)in.readSerializable();
	}

	public Throwable getThrowable() {
		return throwable;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(throwable);
	}

	public static final Creator<ZmqError> CREATOR = new Creator<ZmqError>() {
		@Override
		public ZmqError createFromParcel(Parcel in) {
			return new ZmqError(in);
		}

		@Override
		public ZmqError[] newArray(int size) {
			return new ZmqError[size];
		}
	};
}
