/*
 * Stand-in for the media library's BufferPool, written from its callers (SensorRecorder,
 * FrameSplitSavePipeline): a RecyclePool of FrameBuffers. obtain() hands out a free buffer, making
 * a new one while fewer than maxNum exist (else null); offer/poll/size form a FIFO queue of filled
 * buffers; recycle() gives a buffer back for reuse.
 */
package com.serenegiant.media;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BufferPool implements RecyclePool {
	private final int maxNum;
	private final LinkedBlockingQueue<Poolable> freeQueue = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<Poolable> queue = new LinkedBlockingQueue<>();
	private int created;

	public BufferPool(final int initNum, final int maxNum) {
		this.maxNum = maxNum;
		for (int i = 0; i < initNum; i++) {
			freeQueue.offer(new FrameBuffer(this));
			created++;
		}
	}

	@Override
	public int size() {
		return queue.size();
	}

	@Override
	public Poolable obtain(final Object... args) {
		final Poolable result = freeQueue.poll();
		if (result != null) return result;
		synchronized (this) {
			if (created >= maxNum) return null;
			created++;
		}
		return new FrameBuffer(this);
	}

	@Override
	public Poolable poll(final long timeout, final TimeUnit timeUnit) throws InterruptedException {
		return queue.poll(timeout, timeUnit);
	}

	@Override
	public boolean offer(final Poolable poolable) {
		return queue.offer(poolable);
	}

	@Override
	public boolean recycle(final Poolable poolable) {
		return freeQueue.offer(poolable);
	}

	@Override
	public void clear() {
		queue.clear();
	}
}
