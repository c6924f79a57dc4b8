/*
 * Stand-in for the media library's microphone sampler (MicSensor names it f): reads 16-bit PCM
 * from Android's AudioRecord on its own thread, samplesPerFrame samples a packet, and hands each
 * packet with the monotonic time of its first sample (microseconds, lib.common.utils.Clock) to the
 * sampler's callbacks. The source code the caller passes (2 the built-in microphone, 3 an
 * external stream) is its own selector: both read AudioRecord's MIC source here.
 */
package com.serenegiant.media;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import lib.common.utils.Clock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class f extends AudioSampler {
	private static final String TAG = "f";

	private final int source;
	private final int channels;
	private final int samplingRate;
	private final int samplesPerFrame;
	private final int framesPerBuffer;
	private AudioRecord audioRecord;
	private Thread readThread;
	private volatile boolean reading;

	public f(final int source, final int channels, final int samplingRate,
		final int samplesPerFrame, final int framesPerBuffer) {

		this.source = source;
		this.channels = channels;
		this.samplingRate = samplingRate;
		this.samplesPerFrame = samplesPerFrame;
		this.framesPerBuffer = framesPerBuffer;
		init_pool(samplesPerFrame * channels * 2);
	}

	@Override
	public int getChannels() {
		return channels;
	}

	@Override
	public int getSamplingFrequency() {
		return samplingRate;
	}

	@Override
	public int getBitResolution() {
		return 16;
	}

	@Override
	public int getAudioSource() {
		return source;
	}

	@SuppressLint("MissingPermission")
	@Override
	public synchronized void start() {
		if (isStarted()) return;
		final int channelConfig = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
		final int bufferSize = Math.max(
			AudioRecord.getMinBufferSize(samplingRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
			samplesPerFrame * framesPerBuffer * channels * 2);
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRate,
			channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			throw new IllegalStateException("failed to initialize AudioRecord");
		}
		super.start();
		audioRecord = record;
		record.startRecording();
		reading = true;
		readThread = new Thread(this::readLoop, "MicSampler");
		readThread.start();
	}

	@Override
	public synchronized void stop() {
		reading = false;
		if (readThread != null) {
			try {
				readThread.join(1000);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			readThread = null;
		}
		if (audioRecord != null) {
			try {
				audioRecord.stop();
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
			audioRecord.release();
			audioRecord = null;
		}
		super.stop();
	}

	private void readLoop() {
		final int bytes = samplesPerFrame * channels * 2;
		final ByteBuffer buffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
		final AudioRecord record = audioRecord;
		while (reading) {
			buffer.clear();
			final int read = record.read(buffer, bytes);
			if (read > 0) {
				// the time of the packet's first sample
				final long ptsUs = Clock.nanoTime() / 1000L - (read / (2L * channels)) * 1000000L / samplingRate;
				final PacketBuffer packet = obtain();
				if (packet != null) {
					packet.set(buffer, read, ptsUs);
					addMediaData(packet);
				}
			} else if (read < 0) {
				callOnError(new IOException("AudioRecord read failed: " + read));
				break;
			}
		}
	}
}
