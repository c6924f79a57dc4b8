package com.zaldedor.pupilmobile;

import com.serenegiant.camera.Size;

import java.nio.charset.Charset;

public class PupilMobileConst {
	public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	/**
	 * Null gives "UNKNOWN". Two codes each map to H264 and VP8, and unlisted codes give "UNKNOWN".
	 */
	public static String describeFrameType(final Size size) {
		if (size == null) {
			return "UNKNOWN";
		}
		switch (size.frameType) {
			case 7:
				return "MJPEG";
			case 65541:
				return "YUV";
			case 20:
			case 196625:
				return "H264";
			case 23:
			case 262161:
				return "VP8";
			default:
				return "UNKNOWN";
		}
	}
}
