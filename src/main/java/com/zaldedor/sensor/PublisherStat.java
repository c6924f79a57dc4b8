/*
 * Tracks publisher send statistics under each object's monitor: total and queued counts, bytes
 * since reset, and a ten-slot ring of bytes per wall-clock second for a rolling average. Both
 * recording methods advance the ring before adding bytes, and toString reports drops as total
 * minus queued.
 */
package com.zaldedor.sensor;

import lib.common.utils.Clock;

import java.util.Locale;

/** Publisherでの送信状態を保持するためのヘルパークラス */
public class PublisherStat {
	private long startTime;
	private long totalBytes;
	private int queuedCount;
	private int totalCount;

	private final long[] buckets = new long[10];
	private int lastSecond = -1;
	private long lastWholeSecond;

	/** Zeroes buckets for every second passed since the last call and returns the current bucket. */
	private int advanceBuckets() {
		// Example: last second 100 and now 103 zero slots 1, 2 and 3; after a gap of 10 seconds or
		// more, the loop starts at now − 9, so each slot is zeroed once. The first call only
		// records the second.
		final long now = Clock.nanoTime() / 1000000000L;
		if (lastSecond >= 0 && now != lastWholeSecond) {
			for (long s = Math.max(lastWholeSecond + 1, now - buckets.length + 1); s <= now; s++) {
				buckets[(int)(s % 10L)] = 0;
			}
		}
		lastWholeSecond = now;
		lastSecond = (int)(now % 10L);
		return lastSecond;
	}

	public synchronized void incrementTotal() {
		totalCount++;
	}

	public synchronized void recordQueued(final int bytes) {
		queuedCount++;
		totalBytes += bytes;
		// Buckets of elapsed seconds are zeroed when the second changes, before the new bytes are added.
		int sec = advanceBuckets();
		buckets[sec] += bytes;
	}

	public synchronized void recordBatch(final int bytes, final int count) {
		queuedCount += count;
		totalBytes += bytes;
		int sec = advanceBuckets();
		buckets[sec] += bytes;
	}

	public synchronized void copyTo(final PublisherStat dst) {
		if (dst == null) return;
		synchronized (dst) {
			dst.startTime = this.startTime;
			dst.totalBytes = this.totalBytes;
			dst.totalCount = this.totalCount;
			dst.queuedCount = this.queuedCount;
			dst.lastSecond = this.lastSecond;
			dst.lastWholeSecond = this.lastWholeSecond;
			System.arraycopy(this.buckets, 0, dst.buckets, 0, buckets.length);
		}
	}

	public synchronized float getQueuedPerSecond() {
		final long delta = (Clock.nanoTime() - startTime) / 1000000000L;
		if (delta <= 0) return 0;
		return queuedCount / (float)delta;
	}

	/**
	 * Advances the ring first, so 5000 bytes in the current second and none elsewhere give 500
	 * bytes per second.
	 */
	public synchronized int getBucketAverage() {
		advanceBuckets();
		long sum = 0;
		for (final long bytes: buckets) {
			sum += bytes;
		}
		return (int)(sum / buckets.length);
	}

	public synchronized void reset() {
		startTime = Clock.nanoTime();
		totalBytes = 0;
		totalCount = queuedCount = 0;
	}

	public synchronized float getTotalPerSecond() {
		final long t = (Clock.nanoTime() - startTime) / 1000000000L;
		if (t <= 0) return 0;
		return (float)totalCount / (float)t;
	}

	@Override
	public synchronized String toString() {
		return String.format(Locale.US,
			"total=%d(%6.2f),queued=%d(%6.2f),drops=%d",
			totalCount, getTotalPerSecond(),
			queuedCount, getQueuedPerSecond(),
			totalCount - queuedCount);
	}
}
