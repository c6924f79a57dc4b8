/*
 * Picks three preview modes to try, in order, for a status and a mode index. Status 3 selects CPU
 * RGB565 modes; any other status selects GPU modes through the outer default branch. modeIndex 1
 * to 4 set the order and whether H264 via MediaCodec is included, and other indices use the
 * default list. Slots left unused hold PREVIEW_MODE_UNSPECIFIED.
 */
package com.serenegiant.usb.uvc;

@SuppressWarnings("unused")
public class PreviewModeTable {
	public static float threshold = 31.0f;

	/**
	 * Always returns a three-element array. Example: status 0 with modeIndex 2 gives H264,
	 * MJPEG_GPU, YUYV_GPU_RGBA; status 3 with modeIndex 4 gives MJPEG_CPU_RGB565, H264,
	 * YUYV_CPU_RGB565.
	 */
	public static PreviewMode[] getFallbackModes(final int status, final int modeIndex) {
		final PreviewMode[] result = new PreviewMode[3];
		switch (status) {

		// Taken for every status except 3, even though it comes first.
		default:
			switch (modeIndex) {
			case 1:
				result[0] = PreviewMode.PREVIEW_YUYV_GPU_RGBA;
				result[1] = PreviewMode.PREVIEW_MJPEG_GPU;
				result[2] = PreviewMode.PREVIEW_MODE_UNSPECIFIED;
				break;
			case 2:
				result[0] = PreviewMode.PREVIEW_H264_MEDIACODEC;
				result[1] = PreviewMode.PREVIEW_MJPEG_GPU;
				result[2] = PreviewMode.PREVIEW_YUYV_GPU_RGBA;
				break;
			case 3:
				result[0] = PreviewMode.PREVIEW_YUYV_GPU_RGBA;
				result[1] = PreviewMode.PREVIEW_H264_MEDIACODEC;
				result[2] = PreviewMode.PREVIEW_MJPEG_GPU;
				break;
			case 4:
				result[0] = PreviewMode.PREVIEW_MJPEG_GPU;
				result[1] = PreviewMode.PREVIEW_H264_MEDIACODEC;
				result[2] = PreviewMode.PREVIEW_YUYV_GPU_RGBA;
				break;
			default:
				result[0] = PreviewMode.PREVIEW_MJPEG_GPU;
				result[1] = PreviewMode.PREVIEW_YUYV_GPU_RGBA;
				result[2] = PreviewMode.PREVIEW_MODE_UNSPECIFIED;
				break;
			}
			break;

			
		case 3:
			switch (modeIndex) {
			case 1:
				result[0] = PreviewMode.PREVIEW_YUYV_CPU_RGB565;
				result[1] = PreviewMode.PREVIEW_MJPEG_CPU_RGB565;
				result[2] = PreviewMode.PREVIEW_MODE_UNSPECIFIED;
				break;
			case 2:
				result[0] = PreviewMode.PREVIEW_H264_MEDIACODEC;
				result[1] = PreviewMode.PREVIEW_MJPEG_CPU_RGB565;
				result[2] = PreviewMode.PREVIEW_YUYV_CPU_RGB565;
				break;
			case 3:
				result[0] = PreviewMode.PREVIEW_YUYV_CPU_RGB565;
				result[1] = PreviewMode.PREVIEW_H264_MEDIACODEC;
				result[2] = PreviewMode.PREVIEW_MJPEG_CPU_RGB565;
				break;
			case 4:
				result[0] = PreviewMode.PREVIEW_MJPEG_CPU_RGB565;
				result[1] = PreviewMode.PREVIEW_H264_MEDIACODEC;
				result[2] = PreviewMode.PREVIEW_YUYV_CPU_RGB565;
				break;
			default:
				result[0] = PreviewMode.PREVIEW_MJPEG_CPU_RGB565;
				result[1] = PreviewMode.PREVIEW_YUYV_CPU_RGB565;
				result[2] = PreviewMode.PREVIEW_MODE_UNSPECIFIED;
				break;
			}
			break;
		}

		return result;
	}
}
