/*
 * Packages frames from a UVC camera pipeline into pooled FrameData records and hands them to an
 * IPublishController. The constructor registers an internal callback that routes each frame by
 * type to an H264, VP8 or MJPEG handler. All three end in sendFrame, which takes a record from a
 * small pool, writes a 32-byte header, copies the payload, appends an MD5-derived hash and queues
 * the record. For H264 the payload gets the stored SPS/PPS and a start marker in front. H264
 * output waits for a key frame and for codec config, which is parsed out of the first key frame.
 * The controller's consumer gives records back through recycle.
 */
package com.zaldedor.sensor;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import common.core.util.HexCodec;
import lib.common.utils.Bootstrap;
import lib.common.utils.Clock;

import com.zaldedor.publishing.IPublishController;
import com.serenegiant.camera.IFrameCallback;
import com.serenegiant.usb.uvc.FrameCallbackPipeline;
import com.serenegiant.usb.uvc.IUVCCamera;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class UVCPublisher extends FrameCallbackPipeline implements IVideoPublisher {

	//--------------------------------------------------------------------------------
	private static final boolean DEBUG = false;
	private static final String TAG = UVCPublisher.class.getSimpleName();

	private static final boolean HASH_CHECK = true;

	private static final int BUFFER_FLAG_KEY_FRAME;
	static {
		Bootstrap.initialize();
		@SuppressLint("InlinedApi")
		final int KEY_FRAME = MediaCodec.BUFFER_FLAG_KEY_FRAME;
		BUFFER_FLAG_KEY_FRAME = KEY_FRAME;
	}
	private static final byte[] START_MARKER = new byte[] {0, 0, 0, 1};

	//--------------------------------------------------------------------------------
	private static final int HEADER_BYTES = 8 * 4;	// all header is int
	private static final int INIT_POOL_NUM = 2;
	private static final int MAX_POOL_NUM = 4;
	private static final ByteBuffer SZ_BUF = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);

	/**
	 * Guards csd0, csd1 and prefixBytes, which setCSD writes and the frame thread reads.
	 */
	private final Object mSync = new Object();
	private final IFrameCallback mIFrameCallback = new MyIFrameCallback();
	private final List<FrameData> mPool = new ArrayList<>();
	/**
	 * Counts records created and not yet discarded, including those still held by the controller;
	 * guarded by mPool.
	 */
	private int allocCnt;
	private final String mSensorIdentity;
	private final IPublishController mController;
	/**
	 * Zero turns the MJPEG rate limit off.
	 */
	private volatile long minIntervalsNs = 0;
	/** 最後にフレーム送信した時刻[ナノ秒] */
	private long prevTimeNs = -1;
	/**
	 * Stays false until an H264 key frame has been queued, and is reset when queuing fails; while
	 * it is false, non-key H264 frames are dropped.
	 */
	private boolean sendKeyFrame = false;

	private volatile double mPtsOffsetSecs, mPtsJitterSecs;
	private int sequence;	// sequence number of frames

	private final PublisherStat mStat = new PublisherStat();

	public UVCPublisher(final IPublishController controller, final String Identity) {
		this(controller, Identity, 1);
	}

	/**
	 * Null when MD5 is unavailable, in which case calcDigest yields 0 for every frame.
	 */
	private final MessageDigest mDigest;

	private final byte[] work = new byte[HEADER_BYTES];

	public UVCPublisher(final IPublishController controller, final String Identity, final int colorFormat) {
		mController = controller;
		mSensorIdentity = Identity;
		initPool();
		// Calls the superclass directly because this class's own setFrameCallback override ignores
		// callers.
		super.setFrameCallback(mIFrameCallback, 0);
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (final NoSuchAlgorithmException e) {
			Log.w(TAG, e);
		}
		mDigest = md;
	}

	@Override
	public void release() {
		try {
			clearPool();
		} finally {
			// Runs in finally so the pipeline is released even if clearing the pool throws.
			super.release();
		}
	}

	/**
	 * 外部からのフレームコールバックは受け付けない(内部コールバックのみ使用)
	 */
	@Override
	public void setFrameCallback(final IFrameCallback callback, final int option) {
	}

	//------------------------------------------------------------------------------
	@Override
	public void recycle(final FrameData data) {
		synchronized (mPool) {
			// Returns the record to the pool while it holds fewer than MAX_POOL_NUM; otherwise the
			// record is dropped and allocCnt lowered so obtain may create another later.
			if (mPool.size() < MAX_POOL_NUM) {
				mPool.add(data);
			} else {
				allocCnt--;
			}
		}
	}

	@Override
	public double getPtsOffset() {
		return mPtsOffsetSecs;
	}

	public double getPtsJitter() {
		return mPtsJitterSecs;
	}

	@Override
	public double setPtsOffset(double offset, double jitter) {
		mPtsOffsetSecs = offset;
		mPtsJitterSecs = jitter;
		return mPtsOffsetSecs;
	}

	@Override
	public void start() {
		super.start();
		mStat.reset();
	}

	@Override
	public PublisherStat stat() {
		return mStat;
	}

	public void setMaxFrameRate(final float fps) {
		// For example, 30 fps gives about 33.3 ms between MJPEG frames; zero or negative fps gives
		// 0, meaning no limit.
		this.minIntervalsNs = fps > 0 ? (long)(1e9f / fps) : 0L;
	}

	public void setCSD(final MediaFormat format) {
		synchronized (mSync) {
			// Only the first config is taken: once prefixBytes is nonzero, later formats are
			// ignored. A null result from createOutputFormat lands here and is ignored as well.
			if ((format != null) && (prefixBytes == 0)) {
				ByteBuffer _csd0 = null, _csd1 = null;
				if (format.containsKey("csd-0")) {
					_csd0 = format.getByteBuffer("csd-0");
				}
				if (format.containsKey("csd-1")) {
					_csd1 = format.getByteBuffer("csd-1");
				}
				if (_csd0 != null || _csd1 != null) {
					setCSD(_csd0, _csd1);
				}
			}
		}
	}

	/**
	 * H264の場合のSPS/PPS
	 */
	private ByteBuffer csd0, csd1;
	private int prefixBytes;
	private void setCSD(final ByteBuffer _csd0, final ByteBuffer _csd1) {
		final ByteBuffer csd0, csd1;
		if (_csd0 != null) {
			// Clearing a duplicate copies the whole capacity without moving the caller's buffer,
			// and the direct copy keeps later changes to the format's buffers away from the stored
			// ones.
			csd0 = ByteBuffer.allocateDirect(_csd0.capacity())
				.order(_csd0.order());
	        final ByteBuffer n = _csd0.duplicate();
	        n.clear();
	        csd0.put(n);
	        csd0.flip();
		} else {
			csd0 = null;
		}
		if (_csd1 != null) {
			csd1 = ByteBuffer.allocateDirect(_csd1.capacity())
				.order(_csd1.order());
	        final ByteBuffer n = _csd1.duplicate();
	        n.clear();
	        csd1.put(n);
	        csd1.flip();
		} else {
			csd1 = null;
		}
		this.csd0 = csd0;
		this.csd1 = csd1;
		// Matches the prefix sendFrame writes; for example, a 20-byte csd-0 and an 8-byte csd-1
		// give 4 + 20 + 8 = 32.
		this.prefixBytes = START_MARKER.length
			+ (_csd0 != null ? _csd0.capacity() : 0)
			+ (_csd1 != null ? _csd1.capacity() : 0);
	}

	private FrameData obtain(final int size) {
		FrameData data = null;
		synchronized (mPool) {
			// Takes the most recently recycled record; a new one is made only while allocCnt is
			// below MAX_POOL_NUM, otherwise null is returned and sendFrame drops the frame.
			if (mPool.isEmpty()) {
				if (allocCnt < MAX_POOL_NUM) {
					data = new FrameData(this, mSensorIdentity, HEADER_BYTES);
					allocCnt++;
				}
			} else {
				data = mPool.remove(mPool.size() - 1);
			}
		}
		if (data != null) {
			// Reallocates only when too small, so a record's buffer only ever grows.
			if ((data.buffer == null) || (data.buffer.capacity() < size)) {
				data.buffer = ByteBuffer.allocateDirect(size);
				data.buffer.order(ByteOrder.nativeOrder());
			}
			data.directBuffer.clear();
			data.buffer.clear();
			data.sent = false;
		}
		return data;
	}

	private class MyIFrameCallback implements IFrameCallback {
		@Override
		public void onFrame(final ByteBuffer frame,
			final int width, final int height,
			final long timestamp, final int frameType, final int flags) {

			// Null frames are not counted; every other frame counts toward the total even if it is
			// dropped later.
			if (frame == null) return;
			mStat.incrementTotal();
			try {
				switch (frameType) {
				case IUVCCamera.RAW_FRAME_H264:
				case IUVCCamera.RAW_FRAME_FRAME_H264:	// H264
					onFrameH264(frame, width, height, timestamp, frameType, flags);
					break;
				case IUVCCamera.RAW_FRAME_VP8:
				case IUVCCamera.RAW_FRAME_FRAME_VP8:	// VP8
					onFrameVP8(frame, width, height, timestamp, frameType, flags);
					break;
				case IUVCCamera.RAW_FRAME_MJPEG:	// MJPEG
					onFrameMjpeg(frame, width, height, timestamp, frameType, flags);
					break;
				default:
					break;
				}
			} catch (final Exception e) {
				Log.w(TAG, e);
				// Rethrown after logging, so the pipeline still sees the failure.
				throw e;
			}
		}
	}

	private void onFrameH264(final ByteBuffer frame,
		final int width, final int height,
		final long timestamp, final int frameType, final int flags) {

		// Payload length is the position if the producer advanced it, else the whole capacity.
		final int n = frame.position() > 0 ? frame.position() : frame.capacity();
		final boolean available = (flags & BUFFER_FLAG_KEY_FRAME) != 0;
		final int _prefixBytes;
		final boolean hasConfig;
		synchronized (mSync) {
			_prefixBytes = prefixBytes;
			hasConfig = (csd0 != null) && (csd1 != null);
		}
		// Until a key frame has gone out, non-key frames are dropped. The first key frame without
		// config is used only to build the config and is not sent, so the next key frame is the
		// first one sent.
		if (!sendKeyFrame) {
			if (available) {
				if (!hasConfig) {
					setCSD(createOutputFormat(frame, width, height));
					return;
				}
			} else {
				// 受信した最初のデータとしてキーフレーム以外を受け取っても意味無いので破棄
				return;
			}
		}
		// コーデック設定データのフレームは送信しない
		if ((flags & 0x02) != 0x0)	return;

		sendKeyFrame = true;
		// Always passes true, so every H264 record carries the config prefix; _prefixBytes is the
		// snapshot taken under mSync.
		sendFrame(frame, width, height, timestamp, VideoFrameType.VIDEO_FRAME_FORMAT_H264.getId(), _prefixBytes, n, true);
	}

	private int calcDigest(final ByteBuffer buf) {
		final MessageDigest md = mDigest;
		if (md != null) {
			try {
				md.reset();
				md.update(buf);
				// intValue keeps the low 32 bits of the positive MD5 value, so the hash is the
				// digest's last four bytes; any exception falls through to 0.
				return new BigInteger(1, md.digest()).intValue();
			} catch (final Exception e) {
			}
		}
		return 0;
	}

	private void onFrameVP8(final ByteBuffer frame,
		final int width, final int height,
		final long timestamp, final int frameType, final int flags) {

		final int n = frame.position() > 0 ? frame.position() : frame.capacity();
		// VP8 frames get no prefix and no rate limit.
		sendFrame(frame, width, height, timestamp, VideoFrameType.VIDEO_FRAME_FORMAT_VP8.getId(), 0, n, false);
	}

	/**
	 * MJPEGフレームデータを送信(最大フレームレートを超える分は破棄)
	 */
	private void onFrameMjpeg(final ByteBuffer frame,
		final int width, final int height, final long timestamp, final int frameType, final int flags) {

		final long current = Clock.nanoTime();
		// prevTimeNs changes only when a frame is sent, so the interval is measured from the last
		// sent frame. With a 33.3 ms limit, a frame arriving 20 ms after it is dropped.
		if (minIntervalsNs <= 0L || (current - prevTimeNs >= minIntervalsNs)) {
			prevTimeNs = current;
			final int n = frame.position() > 0 ? frame.position() : frame.capacity();
			sendFrame(frame, width, height, timestamp, VideoFrameType.VIDEO_FRAME_FORMAT_MJPEG.getId(), 0, n, false);
		}
	}

	/**
	 * フレームデータを送信用フォーマットに変換して送信
	 */
	private void sendFrame(final ByteBuffer frame,
		final int width, final int height,
		final long timestamp, final int frameType,
		final int prefix, final int size, final boolean flag_key_frame) {

		// The prefix is 0 for VP8 and MJPEG, so dataSize is then just the payload length.
		final int dataSize = prefix + size;	// prefix+frame
		final FrameData data = obtain(dataSize);
		if (data == null) {
			Log.w(TAG, "onFrame: too many pending FrameData, drop frame");
			return;	// 多すぎるので破棄
		}
		final ByteBuffer buf = data.directBuffer;
		final ByteBuffer tmp = data.buffer;
		// ヘッダー情報を書き込む
		buf.putInt(frameType);
		buf.putInt(width);
		buf.putInt(height);
		buf.putInt(sequence++);
		// The timestamp is divided by 1e6 and offset, so 2,500,000 becomes 2.5 plus
		// mPtsOffsetSecs.
		buf.putDouble(timestamp / 1e6 + mPtsOffsetSecs);	// タイムスタンプ[秒]
		buf.putInt(dataSize);

		// The write order is csd0, csd1, then the start marker, whose lengths add up to
		// prefixBytes.
		if (flag_key_frame) {
			synchronized (mSync) {
				if (csd0 != null) {
					csd0.clear();
					tmp.put(csd0);
				}
				if (csd1 != null) {
					csd1.clear();
					tmp.put(csd1);
				}
			}
			if (frameType == VideoFrameType.VIDEO_FRAME_FORMAT_H264.getId()) {
				tmp.put(START_MARKER);
			}
		}

		// Selects bytes 0 to size of the frame regardless of where the producer left position and
		// limit.
		frame.clear();
		frame.position(size);
		frame.flip();
		tmp.put(frame);
		tmp.flip();	// ByteBuffer#limitが更新されるので#capacityはこの後ずっと呼ばないこと
		final int backup = tmp.limit();
		// calculate digest
		tmp.rewind();
		// Digest update consumes tmp up to its limit, so the saved limit is needed to restore it.
		int hash = calcDigest(tmp);
		buf.putInt(hash);
		// Leaves tmp readable from 0 to the saved limit for the controller.
		tmp.clear();
		tmp.position(backup);
		tmp.flip();
		buf.flip();
		try {
			mController.setConfig(data);
			mStat.recordQueued(dataSize + HEADER_BYTES + HEADER_BYTES);
		} catch (final Exception e) {
			// On failure the record goes back to the pool, and H264 waits for the next key frame
			// before sending again.
			recycle(data);
			sendKeyFrame = false;
			Log.w(TAG, e);
		}
	}

	private MediaFormat createOutputFormat(final ByteBuffer frame, final int width, final int height) {
		final ByteBuffer buf = frame.duplicate();
		buf.clear();
		// Scans the whole capacity, not just the written payload.
		final int n = buf.capacity();
		MediaFormat format = null;
		if (n > 4) {
			try {
				final byte[] buffer = new byte[n];
				buf.get(buffer, 0, n);
				int spsOffset = HexCodec.findStartCode(buffer, 0);	// 先頭にStart codeがあるか確認
				int ppsOffset = HexCodec.findStartCode(buffer, spsOffset + 1);	// SPSの開始位置がわかれば次のStart codeを探す
				final int nextStartCode = HexCodec.findStartCode(buffer, ppsOffset + 1);	// PPSの開始位置がわかれば次のStart codeを探す
				// A negative offset is taken as no start code. SPS runs from its start code to the
				// PPS start code, and PPS runs to the next start code or to the end of the buffer.
				if (spsOffset >= 0) {
					format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
					final int sps_size = ppsOffset - spsOffset;
					ByteBuffer csd0 = ByteBuffer.allocateDirect(sps_size).order(ByteOrder.nativeOrder());
					csd0.put(buffer, spsOffset, sps_size);
					csd0.flip();
					format.setByteBuffer("csd-0", csd0);
					if (ppsOffset > spsOffset) {
						final int pps_size = nextStartCode >= 0 ? nextStartCode - ppsOffset : n - ppsOffset;
						ByteBuffer csd1 = ByteBuffer.allocateDirect(pps_size).order(ByteOrder.nativeOrder());
						csd1.put(buffer, ppsOffset, pps_size);
						csd1.flip();
						format.setByteBuffer("csd-1", csd1);
					} else {
						// PPSが見つからない
						return null;
					}
				}
			} catch (final Exception e) {
				// Exceptions are logged and whatever format was built so far is returned.
				Log.w(TAG, e);
			}
		}
		return format;
	}

	private void initPool() {
		synchronized (mPool) {
			// Resets the count and pre-creates INIT_POOL_NUM records, all counted in allocCnt.
			mPool.clear();
			allocCnt = 0;
			for (int i = 0; i < INIT_POOL_NUM; i++) {
				mPool.add(new FrameData(this, mSensorIdentity, HEADER_BYTES));
				allocCnt++;
			}
		}
	}

	private void clearPool() {
		synchronized (mPool) {
			// Only pooled records are dropped; records still held by the controller come back
			// through recycle.
			mPool.clear();
			allocCnt = 0;
		}
	}

}
