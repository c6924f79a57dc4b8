/*
 * Java side of a native preview pipeline held through mNativePtr, created with the context's
 * AssetManager. Setters forward the preview and capture surfaces, encoder, frame-rate cap, video
 * size, downstream pipeline and still-picture requests to native methods. Alongside, a
 * VideoDecoder bound to the preview Surface decodes buffers handed to onFrame, with mDecoderSync
 * guarding the decoder and surface. The decoder is created when a surface is set or start runs,
 * and released on surface change, stop and release.
 */
package com.serenegiant.usb.uvc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.serenegiant.camera.ICapture;
import com.serenegiant.camera.IFrameCallback;
import com.serenegiant.camera.IPreview;
import com.serenegiant.media.Encoder;
import com.serenegiant.media.VideoDecoder;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;


@SuppressWarnings("unused")
public class PreviewPipeline extends IPipeline implements IPreview, ICapture {
	private static final boolean DEBUG = false;
	private static final String TAG = PreviewPipeline.class.getSimpleName();
	
	private static final int OFFSET = 0;
	/**
	 * Guards mDecoder and mSurface, and is notified by stopDecoder.
	 */
	private final Object mDecoderSync = new Object();
	private VideoDecoder mDecoder;
	private Surface mSurface;
	/**
	 * Set only for a Surface built here from a SurfaceTexture; released when replaced or on
	 * release.
	 */
	private Surface mOwnedSurface;
	protected final AssetManager mAssetManager;

	/**
	 * Weak, so the pipeline does not keep the context alive; getContext may return null.
	 */
	private final WeakReference<Context> mWeakContext;

	public PreviewPipeline(final Context context) {
		super(500);
		mAssetManager = context.getAssets();
		mWeakContext = new WeakReference<Context>(context);
		mNativePtr = nativeCreate(mAssetManager);
	}

	/**
	 * No-op if a decoder exists, so the surface argument matters only after releaseDecoder.
	 */
	private void createDecoder(final Surface surface) {
		synchronized (mDecoderSync) {
			if (mDecoder == null) {	
				mDecoder = VideoDecoder.create(surface);
			}
		}
	}

	/**
	 * Maps a frame format code to the preview mode used for it.
	 */
	@SuppressLint("SwitchIntDef")
	public static PreviewMode getPreviewMode(final int format) {
		final PreviewMode mode;
		// Frame and plain variants of H264, and likewise of VP8, share one MediaCodec mode;
		// unknown formats give PREVIEW_MODE_UNSPECIFIED.
		switch (format) {
		case IUVCCamera.RAW_FRAME_UNCOMPRESSED_YUYV:
			mode = PreviewMode.PREVIEW_YUYV_GPU_RGBA;
			break;
		case IUVCCamera.RAW_FRAME_MJPEG:
			mode = PreviewMode.PREVIEW_MJPEG_GPU;
			break;
		case IUVCCamera.RAW_FRAME_FRAME_H264:
			mode = PreviewMode.PREVIEW_H264_MEDIACODEC;
			break;
		case IUVCCamera.RAW_FRAME_H264:
			mode = PreviewMode.PREVIEW_H264_MEDIACODEC;
			break;
		case IUVCCamera.RAW_FRAME_VP8:
			mode = PreviewMode.PREVIEW_VP8_MEDIACODEC;
			break;
		case IUVCCamera.RAW_FRAME_FRAME_VP8:
			mode = PreviewMode.PREVIEW_VP8_MEDIACODEC;
			break;
		default:
			mode = PreviewMode.PREVIEW_MODE_UNSPECIFIED;
			break;
		}
		return mode;
	}


	public boolean isPreviewing() {
		// True only when both bits of 0x28 are set in the native state.
		return (getState() & 0x28) == 0x28;
	}
	
	protected Context getContext() {
		return mWeakContext.get();
	}
	
	@Override
	public int getState() {
		return nativeGetState(mNativePtr);
	}

	/**
	 * Locks this, then mDecoderSync; frames that arrive with no decoder are dropped.
	 */
	protected synchronized void onFrame(
		final ByteBuffer byteBuffer, final int offset, final int length,
		final long presentationTimeUs, final int type,
		final int flags) {

		synchronized (mDecoderSync) {
			if (mDecoder != null) {
				mDecoder.decode(byteBuffer, offset, length,
						presentationTimeUs, type, flags);
			}
		}
	}

	protected final native int nativeSetMaxFps(long nativePtr, int maxFps);

	@Override
	public void release() {
		// The native side goes first. Zeroing the pointer makes the setters that test it skip
		// their native calls.
		nativeDestroy(mNativePtr);
		mNativePtr = 0;
		releaseDecoder();
		synchronized (mDecoderSync) {
			mSurface = null;
		}
		// Only a Surface built from a SurfaceTexture is released here; caller-supplied surfaces
		// are left alone.
		if (mOwnedSurface != null) {
			mOwnedSurface.release();
			mOwnedSurface = null;
		}
	}

	/**
	 * Stops before releasing, and leaves mDecoder null so the next createDecoder builds a new one.
	 */
	private void releaseDecoder() {
		stopDecoder();
		synchronized (mDecoderSync) {
			if (mDecoder != null) {
				mDecoder.release();
			}
			mDecoder = null;
		}
	}


	/**
	 * Like setEncoder and setMaxFps, skipped once release has zeroed the pointer.
	 */
	public void setCaptureSurface(final Surface surface, final int type) {
		final long nativePtr = mNativePtr;
		if (nativePtr != 0) {
			nativeSetCaptureDisplay(nativePtr, surface, type);
		}
	}

	public void setEncoder(final Encoder encoder) {
		final long nativePtr = mNativePtr;
		if (nativePtr != 0) {
			nativeSetEncoder(nativePtr, encoder);
		}
	}
	

	public void setMaxFps(final int maxFps) {
		final long nativePtr = mNativePtr;
		if (nativePtr != 0) {
			nativeSetMaxFps(nativePtr, maxFps);
		}
	}

	@Override
	public void setPipeline(final IPipeline pipeline) {
		// Rejected when the native state is below 20.
		if (getState() < 20) {
			throw new IllegalStateException("already released");
		}
		nativeSetPipeline(mNativePtr, pipeline);
	}
	
	/**
	 * mOwnedSurface is assigned after the call because setPreviewSurface releases a previous owned
	 * Surface that differs from the new one; assigning it first would skip that release. A null
	 * texture clears the preview.
	 */
	public void setPreviewSurface(final SurfaceTexture surface) {
		final Surface wrapped = surface != null ? new Surface(surface) : null;
		setPreviewSurface(wrapped);
		mOwnedSurface = wrapped;
	}

	public void setPreviewSurface(final SurfaceHolder holder) {
		setPreviewSurface(holder != null ? holder.getSurface() : null);
	}

	/**
	 * A different surface, null included, releases the decoder; the same surface keeps it, since
	 * createDecoder then does nothing. The native side receives the surface with type 0 even when
	 * it is unchanged.
	 */
	public void setPreviewSurface(final Surface surface) {
		synchronized (mDecoderSync) {
			if (surface != mSurface) {
				releaseDecoder();
			}
			mSurface = surface;
			if (mSurface != null) {
				createDecoder(mSurface);
			}
		}
		nativeSetPreviewSurface(mNativePtr, surface, 0);
		if ((mOwnedSurface != null) && (mOwnedSurface != surface)) {
			mOwnedSurface.release();
			mOwnedSurface = null;
		}
	}
	
	public void setVideoSize(final PreviewMode previewMode, final int width, final int height) {
			nativeSetVideoSize(mNativePtr, previewMode.getValue(), width, height);
	}

	@Override
	public synchronized void start() {
		// stop releases the decoder, so it is rebuilt here for the current surface.
		if (mSurface != null) {
			createDecoder(mSurface);
		}
		final int result = nativeStart(mNativePtr);
		// Any non-zero native result becomes an IllegalStateException whose message is that code.
		if (result != 0) {
			throw new IllegalStateException(Integer.toString(result));
		}
	}

	@Override
	public synchronized void stop() {
		// The decoder is stopped before the native stop and released after it. A failing native
		// stop is only logged, and start recreates the decoder.
		stopDecoder();
		final int result = nativeStop(mNativePtr);
		releaseDecoder();
		if (result != 0) {
			Log.w(TAG, "nativeStop returned " + result);
		}
	}

	public void takePicture(
			final String outputPath, final int quality,
			final int width, final int height, final IFrameCallback callback) {
			// Needs a non-empty output path or a callback. width and height go to the native
			// call's fourth and fifth arguments.
			if (TextUtils.isEmpty(outputPath) && (callback == null)) {
				throw new IllegalArgumentException("at least one of output path and callback should be specified.");
			}
		final long nativePtr = mNativePtr;
		if (nativePtr != 0) {
			nativeTakePicture(nativePtr, outputPath, quality, width, height, callback);
		}
	}
	
	private void stopDecoder() {
		synchronized (mDecoderSync) {
			if (mDecoder != null) {
				mDecoder.stop();
			}
			// Wakes any thread waiting on mDecoderSync, even when no decoder exists.
			mDecoderSync.notifyAll();
		}
	}

	private final native long nativeCreate(AssetManager assetManager);

	private final native void nativeDestroy(long nativePtr);

	private final native int nativeGetState(long nativePtr);

	private final static native int nativeSetCaptureDisplay(long nativePtr, Surface surface, int type);

	private final static native int nativeSetEncoder(long nativePtr, Encoder encoder);


	private final native int nativeSetPipeline(long nativePtr, IPipeline pipeline);

	private final static native int nativeSetPreviewSurface(long nativePtr, Surface surface, int type);

	private final static native int nativeSetVideoSize(long nativePtr, int previewMode, int width, int height);

	private final static native int nativeStart(long nativePtr);
	
	private final static native int nativeStop(long nativePtr);
	
	private final static native int nativeTakePicture(long nativePtr, String capturePath, int quality, int type, int param, IFrameCallback callback);
}
