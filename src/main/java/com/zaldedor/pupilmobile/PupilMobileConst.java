/*
 * Holds a shared UTF-8 charset and turns a camera size's frame type into a short text label.
 */
package com.zaldedor.pupilmobile;

import com.serenegiant.camera.Size;
import com.serenegiant.usb.uvc.IUVCCamera;

import java.nio.charset.Charset;

public class PupilMobileConst {
	public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	/**
	 * A null size and any unlisted frame type both give "UNKNOWN", and the plain and framed H264
	 * and VP8 variants share one label.
	 */
	public static String describeFrameType(final Size size) {
		if (size == null) {
			return "UNKNOWN";
		}
		switch (size.frameType) {
			case IUVCCamera.RAW_FRAME_MJPEG:
				return "MJPEG";
			case IUVCCamera.RAW_FRAME_UNCOMPRESSED_YUYV:
				return "YUV";
			case IUVCCamera.RAW_FRAME_H264:
			case IUVCCamera.RAW_FRAME_FRAME_H264:
				return "H264";
			case IUVCCamera.RAW_FRAME_VP8:
			case IUVCCamera.RAW_FRAME_FRAME_VP8:
				return "VP8";
			default:
				return "UNKNOWN";
		}
	}
}
