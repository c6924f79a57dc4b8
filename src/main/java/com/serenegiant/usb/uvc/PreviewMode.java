/*
 * Preview modes, each carrying the int code that PreviewPipeline.setVideoSize passes to native
 * code; codes 2 and 3 have no mode.
 */
package com.serenegiant.usb.uvc;

public enum PreviewMode {
	PREVIEW_MODE_UNSPECIFIED(-1),

	PREVIEW_YUYV_CPU_RGB565(0),
	PREVIEW_YUYV_CPU_RGBA(1),

	PREVIEW_YUYV_GPU_RGBA(4),
	PREVIEW_MJPEG_GPU(5),
	PREVIEW_MJPEG_CPU_RGB565(6),
	PREVIEW_MJPEG_GPU_I422(7),

	PREVIEW_H264_MEDIACODEC(8),
	PREVIEW_VP8_MEDIACODEC(9);

	PreviewMode(final int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
	private final int value;
}
