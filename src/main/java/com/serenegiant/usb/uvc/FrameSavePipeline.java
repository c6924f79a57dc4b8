/*
 * A pipeline stage that writes each frame buffer's bytes unchanged to a file or document stream.
 * The constructors open the output. start() installs the private callback for the configured pixel
 * format and then starts the native stage, and matching frames are written under mSync through
 * onFrame, which subclasses may override. stop() stops the stage, clears the callback and closes
 * the output. The public setFrameCallback throws, so the internal callback cannot be replaced from
 * outside.
 */
package com.serenegiant.usb.uvc;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.serenegiant.camera.IFrameCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import androidx.documentfile.provider.DocumentFile;

/**
 * 映像データをそのまま保存するだけのパイプライン
 */
public class FrameSavePipeline extends FrameCallbackPipeline {
	private static final String TAG = FrameSavePipeline.class.getSimpleName();

	private static final int BUF_SZ = 4096;

	private final int mRawFrameType;
	private OutputStream output;
	/**
	 * One reused copy buffer is enough because every write happens under mSync.
	 */
	private final byte[] mBuffer = new byte[BUF_SZ];

	public FrameSavePipeline(final Context context, final DocumentFile info, final int pixel_format) throws FileNotFoundException {
		// The implicit super() creates the native stage with default queues before the document
		// URI is opened in read-write mode.
		synchronized (mSync) {
			final ContentResolver resolver = context.getContentResolver();
			output = new BufferedOutputStream(resolver.openOutputStream(info.getUri(), "rw"));
			mRawFrameType = pixel_format;
		}
	}

	public FrameSavePipeline(final Context context, final DocumentFile info, final int pixel_format, final int previous_queue_num) throws FileNotFoundException {
		super(previous_queue_num);
		synchronized (mSync) {
			final ContentResolver resolver = context.getContentResolver();
			output = new BufferedOutputStream(resolver.openOutputStream(info.getUri(), "rw"));
			mRawFrameType = pixel_format;
		}
	}

	public FrameSavePipeline(final String path, final int pixel_format) throws FileNotFoundException {
		final File file = new File(path);
		// Parent directories are created so a nested path can be opened; FileOutputStream
		// truncates any existing file.
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		synchronized (mSync) {
			output = new BufferedOutputStream(new FileOutputStream(file));
			mRawFrameType = pixel_format;
		}
	}

	public FrameSavePipeline(final String path, final int pixel_format, final int previous_queue_num) throws FileNotFoundException {
		super(previous_queue_num);
		final File file = new File(path);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		synchronized (mSync) {
			output = new BufferedOutputStream(new FileOutputStream(file));
			mRawFrameType = pixel_format;
		}
	}

	protected void internalSetFrameCallback(final IFrameCallback callback, final int pixel_format) {
		// Gives subclasses the parent's setter, which this class's public override blocks.
		super.setFrameCallback(callback, pixel_format);
	}

	@Override
	public void setFrameCallback(final IFrameCallback callback, final int pixel_format) {
		throw new RuntimeException("FrameSavePipeline#setFrameCallback can not call");
	}

	@Override
	public synchronized void start() {
		synchronized (mSync) {
			// The callback is installed before the native stage starts, so the first frames
			// already reach the writer.
			super.setFrameCallback(mFrameCallback, mRawFrameType);
			super.start();
		}
	}

	@Override
	public synchronized void stop() {
		// The pipeline stops first. The callback is then cleared and the stream closed under
		// mSync, the same lock mFrameCallback holds while writing, so no write hits a closed
		// stream. A stage already stopped or released refuses the clearing, and the stream is
		// closed all the same.
		super.stop();
		synchronized (mSync) {
			try {
				super.setFrameCallback(null, mRawFrameType);
			} catch (final IllegalStateException e) {
				Log.w(TAG, e);
			}
			if (output != null) {
				try {
					try {
						output.flush();
					} finally {
						output.close();
					}
				} catch (final IOException e) {
					Log.w(TAG, e);
				}
				output = null;
			}
		}
	}

	protected void onFrame(final ByteBuffer frame, final int width, final int height, final long presentationTimeUs, final int pixelFormat, final int frameType) {
		if (output != null) {
			// frameをoutputへ書き込み
			((Buffer) frame).clear();
			int bytes;
			// Copies in BUF_SZ chunks with a shorter last chunk: a capacity of 10000 gives 4096,
			// 4096 and 1808. A write failure ends the copy for this frame only.
			for (int i = 0, cap = frame.capacity(), len; i < cap; i += BUF_SZ) {
				len = i + BUF_SZ;
				if (len < cap) {
					bytes = BUF_SZ;
				} else {
					bytes = cap - i;
				}
				frame.get(mBuffer, 0, bytes);
				try {
					output.write(mBuffer, 0, bytes);
				} catch (final IOException e) {
					break;
				}
			}
		}
	}

	private final IFrameCallback mFrameCallback = new IFrameCallback() {
		@Override
		public void onFrame(final ByteBuffer frame,
			final int width, final int height, final long presentationTimeUs,
			final int pixelFormat, final int frameType) {
			// Frames in any other pixel format are ignored.
			if (mRawFrameType == pixelFormat) {
				synchronized (mSync) {
					FrameSavePipeline.this.onFrame(frame, width, height, presentationTimeUs, pixelFormat, frameType);
				}
			}
		}
	};


}
