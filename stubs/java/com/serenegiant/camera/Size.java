/*
 * Stand-in for the camera library's Size, written from its callers (settings/DeviceSetting*,
 * CameraSettings, UVCSensor, UVCConst, PreviewUVCFragment, ResolutionAdapter, GsonConst): one
 * frame size of a camera: its frame type, its index in the format's size list, width, height,
 * the supported frame rates (fps) and the index of the current one (frameIntervalIndex).
 * Plain fields, so Gson writes and reads it back as is; Parcelable for settings and bundles.
 */
package com.serenegiant.camera;

import android.os.Parcel;
import android.os.Parcelable;

public class Size implements Parcelable {
	public int frameType;
	public int index;
	public int width;
	public int height;
	public int frameIntervalIndex;
	public float[] fps;

	public Size(final int frameType, final int index, final int width, final int height) {
		this.frameType = frameType;
		this.index = index;
		this.width = width;
		this.height = height;
	}

	public Size(final Size other) {
		this(other.frameType, other.index, other.width, other.height);
		frameIntervalIndex = other.frameIntervalIndex;
		fps = other.fps != null ? other.fps.clone() : null;
	}

	protected Size(final Parcel in) {
		this(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		frameIntervalIndex = in.readInt();
		fps = in.createFloatArray();
	}

	/** The supported frame rates, null when unknown. */
	public float[] getSupportedFrameRate() {
		return fps;
	}

	/** The current frame rate; throws when no frame rates are known. */
	public float getCurrentFrameRate() {
		return fps[frameIntervalIndex];
	}

	/** Selects the supported frame rate closest to frameRate; no effect when none are known. */
	public void setCurrentFrameRate(final float frameRate) {
		final int n = fps != null ? fps.length : 0;
		int best = -1;
		for (int i = 0; i < n; i++) {
			if ((best < 0) || (Math.abs(fps[i] - frameRate) < Math.abs(fps[best] - frameRate))) {
				best = i;
			}
		}
		if (best >= 0) {
			frameIntervalIndex = best;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(frameType);
		dest.writeInt(index);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(frameIntervalIndex);
		dest.writeFloatArray(fps);
	}

	public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>() {
		@Override
		public Size createFromParcel(final Parcel source) {
			return new Size(source);
		}

		@Override
		public Size[] newArray(final int size) {
			return new Size[size];
		}
	};
}
