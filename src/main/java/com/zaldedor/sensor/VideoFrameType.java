/*
 * Maps UVC camera frame types to the ids and labels of published video formats. UVCPublisher
 * writes the id as the first header int of each record.
 */
package com.zaldedor.sensor;

import lib.common.utils.JsonUtils;

import com.serenegiant.camera.Size;
import com.serenegiant.usb.uvc.IUVCCamera;

public enum VideoFrameType implements JsonUtils.IdLabel {
	VIDEO_FRAME_FORMAT_UNKNOWN(0, "UNKNOWN"),
	VIDEO_FRAME_FORMAT_MJPEG(16, "MJPEG"),
	VIDEO_FRAME_FORMAT_H264(18, "H264"),
	VIDEO_FRAME_FORMAT_VP8(19, "VP8");

	private final int id;
	private final String label;

	VideoFrameType(final int id, final String label) {
		this.id = id;
		this.label = label;
	}

	// maps the camera frame type to the published video format
	public static VideoFrameType fromSize(final Size size) {
		// A null size or an unlisted frame type yields UNKNOWN. Both variants of H264 and of VP8
		// map to one format, while MJPEG has a single case.
		if (size == null) return VIDEO_FRAME_FORMAT_UNKNOWN;
		switch (size.frameType) {
		case IUVCCamera.RAW_FRAME_MJPEG:
			return VIDEO_FRAME_FORMAT_MJPEG;
		case IUVCCamera.RAW_FRAME_H264:
		case IUVCCamera.RAW_FRAME_FRAME_H264:
			return VIDEO_FRAME_FORMAT_H264;
		case IUVCCamera.RAW_FRAME_VP8:
		case IUVCCamera.RAW_FRAME_FRAME_VP8:
			return VIDEO_FRAME_FORMAT_VP8;
		default:
			return VIDEO_FRAME_FORMAT_UNKNOWN;
		}
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public int getId() {
		return id;
	}
}
