/*
 * Receives an audio stream from a USB audio device through a native instance and feeds it into the
 * AudioSampler queue. The constructor creates the native instance, open() connects it with a
 * cloned control block's file descriptor, and start() and stop() run the stream. The native side
 * calls onData() for each packet, which is copied into a pooled PacketBuffer and queued. close()
 * disconnects and releases the clone, while release() also destroys the native instance and zeroes
 * mNativePtr, after which start, stop and close skip their native calls.
 */
package com.serenegiant.usb.uac;

import android.content.Context;

import com.serenegiant.media.AudioSampler;
import com.serenegiant.media.PacketBuffer;
import com.serenegiant.usb.c_2;
import com.serenegiant.usb.uvc.NativeLibLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * UACデータストリームの受信クラス
 */
public class UACClient extends AudioSampler {

	static {
		// The native library is loaded in the static initializer so it is present before any
		// native method below is called.
		NativeLibLoader.load();
	}
	protected final Context mContext;
	protected long mNativePtr;
	/**
	 * This is a clone owned by this object, set by open() and released and cleared by close().
	 */
	protected c_2.i mCtrlBlock;
	protected int mNativeValue;		// ネイティブ側が設定する値
	protected int mChannels = 2;			// チャネル数(左右ステレオなら2)
	protected int mBitResolution = 16;		// ビット分解能
	protected int minSamplingFreq = 32000;	// サンプリング周波数
	protected int maxSamplingFreq = 32000;	// サンプリング周波数
	protected int mSamplingFrequency = 32000;	// サンプリング周波数

	public UACClient(final Context context) {
		mContext = context;
		// A zero handle means the native side created no instance, so construction fails instead
		// of leaving an object with no native side.
		mNativePtr = nativeCreate();
		if (mNativePtr == 0) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * UAC端末と接続
	 * @param ctrlBlock
	 */
	public synchronized void open(final c_2.i ctrlBlock) {
		int result = -1;
		try {
			// An exception from cloning or connecting leaves result at -1, so the failure still
			// surfaces as the UnsupportedOperationException below.
			mCtrlBlock = ctrlBlock.clone();
			result = nativeConnect(mNativePtr, mCtrlBlock.getFileDescriptor());
		} catch (final Exception e) {
		}
		if (result != 0) {
			throw new UnsupportedOperationException("open failed:result=" + result);
		}
	}

	/**
	 * UAC端末との接続を解除
	 */
	public synchronized void close() {
		if (mNativePtr != 0) {
			nativeDisconnect(mNativePtr);
		}
		if (mCtrlBlock != null) {
			mCtrlBlock.release();
			mCtrlBlock = null;
		}
	}

    @Override
	public int getChannels() {
        return mChannels;
    }

    @Override
	public int getSamplingFrequency() {
        return mSamplingFrequency;
    }

    @Override
	public int getBitResolution() {
        return mBitResolution;
    }

	@Override
	public int getAudioSource() {
		return 100;
	}

	@Override
	public boolean isStarted() {
		// Reports started only when both the Java sampler and the native stream say so; a nonzero
		// native value means streaming.
		return super.isStarted() && (nativeIsStarted(mNativePtr) != 0);
	}

	@Override
	public synchronized void release() {
		close();
		// close() runs first so the connection and control block are released before the native
		// instance is destroyed.
		if (mNativePtr != 0) {
			nativeDestroy(mNativePtr);
			mNativePtr = 0;
		}
		super.release();
	}

	@Override
	public synchronized void start() {
		if (mNativePtr != 0) {
			super.start();
			// The sampler and its packet pool are set up before native streaming begins, so early
			// onData calls can obtain buffers. A native result of 0 or -6 counts as success; any
			// other value undoes super.start() and throws.
			init_pool(2048);
			final int result = nativeStart(mNativePtr);
			if ((result != 0) && (result != -6)) {
				super.stop();
				throw new RuntimeException("start: Failed result=" + result);
			}
		}
	}

	@Override
	public synchronized void stop() {
		if (mNativePtr != 0) {
			// Native streaming is stopped before the sampler; after release() only the sampler
			// side is stopped.
			nativeStop(mNativePtr);
		}
		super.stop();
	}

	/**
	 * ネイティブ側で音声データ受信時に呼び出される
	 * @param buffer
	 * @param size
	 * @param presentationTime
	 */
	protected void onData(final ByteBuffer buffer, final int size, final long presentationTime) {
		// The latest packet size becomes the default buffer size. A packet is dropped without
		// error when obtain() gives no buffer or any step throws.
		mDefaultBufferSize = size;
		try {
			final PacketBuffer buf = obtain();
			if (buf != null) {
				buf.set(buffer, size, presentationTime);
				addMediaData(buf);
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * デバイス記述子をファイルへ出力してテキストとして返す
	 * 既に出力済みのファイルが有ればそれを読み込んで返す
	 * @return
	 */
	public synchronized String getDescriptor() {
		String result = null;
		if ((mNativePtr != 0) && (mCtrlBlock != null)) {
			// The descriptor file sits in the app's external Descriptors directory and is named
			// from vendor id, product id and device key in hex. For example, vendor 0x1234,
			// product 0x5678 and key 0x9abc give uac-1234_5678_00009abc.txt.
			final File dir = mContext.getExternalFilesDir("Descriptors");
			dir.mkdirs();
			if (dir.canWrite()) {
				final File descriptorFile
					= new File(dir, String.format("uac-%04x_%04x_%08x.txt",
						mCtrlBlock.getVendorId(), mCtrlBlock.getProductId(), mCtrlBlock.getDeviceKey(true)));
				// The native dump runs only when the file is absent, so later calls read the
				// cached file.
				if (!descriptorFile.exists()) {
					nativeOutputDescriptor(mNativePtr,
						mCtrlBlock.getVendorId(), mCtrlBlock.getProductId(), mCtrlBlock.getFileDescriptor(), descriptorFile.getAbsolutePath());
				}
				if (descriptorFile.exists()) {
					try {
						final BufferedReader reader = new BufferedReader(new FileReader(descriptorFile));
						try {
							final StringBuilder sb = new StringBuilder(1024);
							final char[] buf = new char[512];
							// Reads in 512-char chunks until read returns a non-positive count.
							// The method returns null when the file was not created or could not
							// be read.
							for (int len = 0; len >= 0; ) {
								len = reader.read(buf);
								if (len <= 0) break;
								sb.append(buf, 0, len);
							}
							result = sb.toString();
						} finally {
							reader.close();
						}
					} catch (final IOException e) {
					}
				}
			}
		}
		return result;
	}

	/**
	 * ネイティブ側インスタンスを生成
	 * @return
	 */
	private final native long nativeCreate();

	/**
	 * ネイティブ側インスタンスを破棄
	 * @param id_native
	 */
	private final native void nativeDestroy(long id_native);

	/**
	 * UAC端末へ接続
	 * @param id_native
	 * @param fileDescriptor
	 * @return
	 */
	private final native int nativeConnect(long id_native, int fileDescriptor);
	/**
	 * UAC端末から切断
	 * @param id_native
	 * @return
	 */
	private final native int nativeDisconnect(long id_native);
	/**
	 * UAC端末からのデータストリーム受信開始
	 * @param id_native
	 * @return
	 */
	private static final native int nativeStart(long id_native);
	/**
	 * UAC端末からのデータストリーム受信終了
	 * @param id_native
	 * @return
	 */
	private static final native int nativeStop(long id_native);
	/**
	 * UAC端末からのデータストリーム受信(ストリーミング)中かどうかを取得
	 * @param id_native
	 * @return
	 */
	private static final native int nativeIsStarted(long id_native);
	/**
	 * 現在のストリームを取得
	 * @param id_native
	 * @return
	 */
	private static final native String nativeGetCurrentStream(final long id_native);
	/**
	 * デバイス記述子を指定したパスに出力
	 * @param id_native
	 * @param vendorId
	 * @param productId
	 * @param fileDescriptor
	 * @param path
	 * @return
	 */
	private static final native int nativeOutputDescriptor(final long id_native,
		final int vendorId, final int productId, final int fileDescriptor,
		final String path);

}
