/*
 * Declares the UVC camera contract on top of ICamera: raw frame type codes that the pipelines
 * compare against the type sent with each frame, plus calls for USB control transfers, descriptor
 * and current stream text, and listing, finding or setting video sizes for a preview mode.
 */
package com.serenegiant.usb.uvc;

import com.serenegiant.camera.ICamera;
import com.serenegiant.camera.Size;

import java.util.List;

public interface IUVCCamera extends ICamera {
	
	/**
	 * Pipelines match these codes by exact value, so each code must stay distinct from the others,
	 * as they are now.
	 */
	public final static int RAW_FRAME_UNKNOWN = 0;
	public final static int RAW_FRAME_MJPEG = 0x00000007;
	public final static int RAW_FRAME_MPEG2TS = 0x00010011;
	public final static int RAW_FRAME_DV = 0x00020011;

	public final static int RAW_FRAME_UNCOMPRESSED_YUYV = 0x00010005;
	public final static int RAW_FRAME_UNCOMPRESSED_UYVY = 0x00020005;
	public final static int RAW_FRAME_UNCOMPRESSED_RGB = 0x000E0005;

	public final static int RAW_FRAME_UNCOMPRESSED_NV21 = 0x00050005;

	public final static int RAW_FRAME_UNCOMPRESSED_YV12 = 0x00060005;
	public final static int RAW_FRAME_UNCOMPRESSED_I420 = 0x00070005;
	public final static int RAW_FRAME_UNCOMPRESSED_NV12 = 0x000B0005;
	public final static int RAW_FRAME_UNCOMPRESSED_RGB565 = 0x000D0005;
	public final static int RAW_FRAME_UNCOMPRESSED_M420 = 0x000A0005;

	public final static int RAW_FRAME_UNCOMPRESSED_Y16 = 0x00080005;
	public final static int RAW_FRAME_UNCOMPRESSED_GRAY8 = 0x00030005;
	public final static int RAW_FRAME_UNCOMPRESSED_BGR = 0x000F0005;
	public final static int RAW_FRAME_UNCOMPRESSED_RGBX = 0x00100005;
	public final static int RAW_FRAME_UNCOMPRESSED_YCbCr = 0x000C0005;

	public final static int RAW_FRAME_UNCOMPRESSED_RGBP = 0x00090005;
	public final static int RAW_FRAME_UNCOMPRESSED_BY8 = 0x00040005;

	public final static int RAW_FRAME_STILL = 0x0000270F;

	/**
	 * The H.264 and VP8 codes, in both forms, are the types for which FrameSplitSavePipeline
	 * delays a file split until a key frame.
	 */
	public final static int RAW_FRAME_H264 = 0x00000014;
	public final static int RAW_FRAME_VP8 = 0x00000017;

	public final static int RAW_FRAME_FRAME_H264 = 0x00030011;
	public final static int RAW_FRAME_FRAME_VP8 = 0x00040011;


	/**
	 * Arguments follow a USB control transfer setup: request type, request, value and index, then
	 * a buffer slice given by offset and length, and a timeout.
	 */
	int controlTransfer(int requestType, int request, int value, int index,
			byte[] buffer, int offset, int length, int timeout);

	Size findVideoSize(PreviewMode formatList, int minWidth, int minHeight);

	String getDescriptor();

	List<Size> getSupportedSizeList(PreviewMode formatList);

	void setVideoSize(PreviewMode formatList, int width, int height, float minFps, float maxFps, float bandwidthFactor);

	String getCurrentStream();
}
