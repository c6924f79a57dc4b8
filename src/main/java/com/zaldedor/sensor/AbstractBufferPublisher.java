/*
 * Keeps a small pool of reusable FrameData buffers for a frame publisher. start() marks the
 * publisher started and seeds the pool with two frames. obtainFrame() hands out a pooled frame, or
 * creates one while fewer than four exist, and recycle() puts frames back. stop() and release()
 * empty the pool. The lock object guards the started flag and framePool's own monitor guards the
 * list and frameCount, so start and stop take lock first and then the pool monitor.
 */
package com.zaldedor.sensor;

import android.util.Log;

import com.zaldedor.publishing.IFramePublisher;
import com.zaldedor.publishing.IPublishController;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * abstract buffer publisher class
 */
public abstract class AbstractBufferPublisher implements IFramePublisher, OnDataCallback {
	private static final String TAG = AbstractBufferPublisher.class.getSimpleName();

	private final String name;
	private final int bufferSize;
	protected final IPublishController controller;
	protected final Object lock = new Object();
	/**
	 * list of frame data
	 */
	private final List<FrameData> framePool = new ArrayList<FrameData>();
	/**
	 * バッファプールの総数
	 */
	private int frameCount;
	private volatile boolean started;
	/**
	 * PTSオフセット
	 */
	private volatile double ptsOffset;
	protected final PublisherStat stat = new PublisherStat();

	/**
	 * Null when MD5 is unavailable, in which case computeHash returns 0 for every buffer.
	 */
	protected final MessageDigest digest;

	public AbstractBufferPublisher(final IPublishController controller, final String name, final int bufferSize) {
		this.controller = controller;
		this.name = name;
		this.bufferSize = bufferSize;
		MessageDigest _digest = null;
		try {
			_digest = MessageDigest.getInstance("MD5");
		} catch (final NoSuchAlgorithmException e) {
			Log.w(TAG, e);
		}
		digest = _digest;
		// syncStep only enters and leaves lock, so each call waits for any thread currently inside
		// a synchronized(lock) block; the step value is ignored.
		syncStep(0);
		syncStep(20);
	}


	private void clearPool() {
		synchronized (framePool) {
			framePool.clear();
			frameCount = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// release calls stop, which does nothing if the publisher is already stopped.
			release();
		} finally {
			super.finalize();
		}
	}

	@Override
	public void release() {
		stop();
		syncStep(10);
		syncStep(20);
	}

	/**
	 * ロックを取得するのみで、ステップの値は使用しない
	 * @param step_mode
	 */
	private void syncStep(final int step_mode) {
		synchronized (lock) {
		}
	}

//--------------------------------------------------------------------------------
	/**
	 * プールを空にしてから初期数のフレームデータを準備する
	 */
	private void fillPool() {
		synchronized (framePool) {
			framePool.clear();
			// frameCount restarts at zero, so it counts only frames created after this seeding.
			frameCount = 0;
			for (int i = 0; i < 2; i++) {
				framePool.add(new FrameData(this, name, bufferSize));
				frameCount++;
			}
		}
	}

	/**
	 * set presentation time stamp offset
	 */
	@Override
	public double setPtsOffset(final double ts, final double pts_mask) {
		// pts_mask is not used; the offset is stored as given and returned unchanged.
		ptsOffset = ts;
		return ptsOffset;
	}

	@Override
	public double getPtsOffset() {
		return ptsOffset;
	}

	/**
	 * start to Publishing.
	 */
	@Override
	public void start() {
		synchronized (lock) {
			if (!started) {
				started = true;
				syncStep(30);
				fillPool();
				syncStep(40);
			}
		}
		// The stats are reset on every start call, even when already started, and outside the
		// lock.
		stat.reset();
	}

	/**
	 * get stat information
	 */
	@Override
	public PublisherStat stat() {
		return stat;
	}


	@Override
	public void stop() {
		synchronized (lock) {
			if (started) {
				started = false;
				syncStep(50);
				syncStep(60);
				clearPool();
			}
		}
	}

	/**
	 * return whether publishing or not
	 */
	public boolean isStarted() {
		return started;
	}

	protected int computeHash(final ByteBuffer jpeg) {
		if (digest != null) try {
			digest.reset();
			// MessageDigest.update(ByteBuffer) reads from position to limit and leaves the
			// position at the limit, so callers must rewind before reusing the buffer.
			digest.update(jpeg);
			// intValue keeps the low 32 bits of the unsigned 128-bit digest; any exception falls
			// through to return 0.
			return new BigInteger(1, digest.digest()).intValue();
		} catch (final Exception e) {
			// pass through
		}
		return 0;
	}

	/**
	 * フレームデータのバッファを確保
	 * プールが空の時は上限まで新規生成し、上限に達していればnullを返す
	 * @param required_size バッファの必要サイズ
	 */
	protected FrameData obtainFrame(final int required_size) {
		FrameData framedata = null;
		synchronized (framePool) {
			if (framePool.isEmpty()) {
				// Example: after start the pool holds 2 and frameCount is 2. Two obtains empty the
				// pool, the next two create frames (count 3, then 4), and a fifth obtain returns
				// null until a frame is recycled.
				if (frameCount < 4) {
					framedata = new FrameData(this, name, bufferSize);
					frameCount++;
				}
			} else {
				framedata = framePool.remove(framePool.size() - 1);
			}
		}
		if (framedata != null) {
			// The buffer is reallocated only when missing or too small, so its capacity can exceed
			// required_size.
			if ((framedata.buffer == null) || (framedata.buffer.capacity() < required_size)) {
				framedata.buffer = ByteBuffer.allocateDirect(required_size);
				framedata.buffer.order(ByteOrder.nativeOrder());
			}
			framedata.directBuffer.clear();
			framedata.buffer.clear();
			framedata.sent = false;
		}
		return framedata;
	}

	@Override
	public void recycle(final FrameData framedata) {
		synchronized (framePool) {
			final int sz = framePool.size();
			// At most four idle frames are kept; a surplus frame is dropped and frameCount is
			// decremented so obtainFrame may create a replacement later.
			if (sz < 4) {
				framePool.add(framedata);
			} else frameCount--;
		}
	}

}
