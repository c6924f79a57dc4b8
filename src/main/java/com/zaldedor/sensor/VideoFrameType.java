package com.zaldedor.sensor;

import lib.common.utils.JsonUtils;

import com.serenegiant.camera.Size;

/**
 * Ids are the frame-format values written into the UVCPublisher header.
 */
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
		// Camera codes mirror those in UVCPublisher's frame callback; null or unlisted codes give
		// UNKNOWN.
		if (size == null) return VIDEO_FRAME_FORMAT_UNKNOWN;
		switch (size.frameType) {
		case 7:
			return VIDEO_FRAME_FORMAT_MJPEG;
		case 20:
		case 196625:
			return VIDEO_FRAME_FORMAT_H264;
		case 23:
		case 262161:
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
