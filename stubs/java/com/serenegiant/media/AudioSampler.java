/*
 * Stand-in for the media library's audio sampler base (AudioSampler): a subclass fills pooled
 * PacketBuffers with PCM (obtain, addMediaData) and a thread of this class hands each one with its
 * presentation time to the registered callbacks.
 */
package com.serenegiant.media;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class AudioSampler {
	private static final String TAG = "AudioSampler";
	private static final int MAX_POOL_SIZE = 100;

	/** Receives the samples: a(Exception) on an error, a(buffer, size, ptsUs) for each packet. */
	public interface b_2 {
		public void a(Exception e);

		public void a(ByteBuffer buffer, int size, long presentationTimeUs);
	}

	private final Set<b_2> callbacks = new CopyOnWriteArraySet<>();
	private final LinkedBlockingQueue<PacketBuffer> freeQueue = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<PacketBuffer> dataQueue = new LinkedBlockingQueue<>();
	private int created;
	/** Size in bytes of a new packet. */
	protected int mDefaultBufferSize = 1024;
	private volatile boolean mIsStarted;
	private Thread callbackThread;

	public abstract int getChannels();

	public abstract int getSamplingFrequency();

	public abstract int getBitResolution();

	public abstract int getAudioSource();

	public void addCallback(final b_2 callback) {
		if (callback != null) callbacks.add(callback);
	}

	public void removeCallback(final b_2 callback) {
		callbacks.remove(callback);
	}

	public synchronized void start() {
		if (!mIsStarted) {
			mIsStarted = true;
			callbackThread = new Thread(this::dispatchLoop, TAG);
			callbackThread.start();
		}
	}

	public synchronized void stop() {
		mIsStarted = false;
		if (callbackThread != null) {
			callbackThread.interrupt();
			try {
				callbackThread.join(1000);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			callbackThread = null;
		}
		dataQueue.drainTo(freeQueue);
	}

	public void release() {
		stop();
		callbacks.clear();
	}

	public boolean isStarted() {
		return mIsStarted;
	}

	/** Empties the pool; new packets get bufferSize bytes. */
	protected void init_pool(final int bufferSize) {
		mDefaultBufferSize = bufferSize;
		dataQueue.clear();
		freeQueue.clear();
		created = 0;
	}

	/** A free packet, or a new one while fewer than the pool's limit exist, else null. */
	protected PacketBuffer obtain() {
		PacketBuffer result = freeQueue.poll();
		if ((result == null) && (created < MAX_POOL_SIZE)) {
			created++;
			result = new PacketBuffer(mDefaultBufferSize);
		}
		return result;
	}

	/** Queues a filled packet for the callbacks. */
	protected void addMediaData(final PacketBuffer packet) {
		if (!mIsStarted || !dataQueue.offer(packet)) {
			freeQueue.offer(packet);
		}
	}

	protected void callOnError(final Exception e) {
		for (final b_2 callback: callbacks) {
			try {
				callback.a(e);
			} catch (final Exception e1) {
				Log.w(TAG, e1);
			}
		}
	}

	private void dispatchLoop() {
		while (mIsStarted) {
			final PacketBuffer packet;
			try {
				packet = dataQueue.poll(100, TimeUnit.MILLISECONDS);
			} catch (final InterruptedException e) {
				break;
			}
			if (packet == null) continue;
			for (final b_2 callback: callbacks) {
				try {
					// each callback sees the whole packet, whatever the one before it read
					callback.a(packet.getBuffer(), packet.getSize(), packet.getPresentationTimeUs());
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
			freeQueue.offer(packet);
		}
	}
}
