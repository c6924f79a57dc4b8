/*
 * Runs MicSensor with a square-wave microphone and an AAC encoder that copies input to output
 * unchanged, so the bytes in the MP4 and in published frames are the raw PCM samples. The tests
 * cover the level preview, recording with its time file, publishing to a controller, and a
 * MediaSaver segment that rolls over. setUp makes a fresh recording folder and sensor for each
 * test. tearDown releases the sensor before clearing the shadow audio source and codecs.
 */
package com.zaldedor.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.documentfile.provider.DocumentFile;

import com.serenegiant.media.MediaSaver;
import com.zaldedor.publishing.IPublishController;
import com.zaldedor.pupilmobile.AppHost;

import lib.common.utils.Clock;
import lib.common.utils.StorageUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The microphone through MicSensor as SensorManager and the audio preview drive it: the input is a
 * square wave of the given amplitude fed through ShadowAudioRecord in real time, the AAC codec is
 * the host's pass-through ShadowMediaCodec, the MP4 is written by the host's MediaMuxer.
 */
@RunWith(RobolectricTestRunner.class)
public class MicSensorTest {
	private static final int PACKET = 2048;	// 1024 mono 16-bit samples a packet

	/**
	 * Read through the supplier handed to AppHost.squareWaveMic while the sensor runs; volatile,
	 * so changes made on the test thread are seen by the thread that reads it.
	 */
	private static volatile short amplitude;
	private Application app;
	private DocumentFile dir;
	private MicSensor sensor;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		StorageUtils.appDirName = "recorder";
		dir = RecordingHelper.createRecordingDocument(app, "talk", System.currentTimeMillis());
		AppHost.squareWaveMic(() -> amplitude);
		// The encoder copies each input buffer to its output unchanged.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
			new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
		sensor = new MicSensor(app, new DeviceInfo(SensorType.AUDIO, 65536, "mic", null));
	}

	@After
	public void tearDown() {
		sensor.release();
		ShadowAudioRecord.clearSource();
		ShadowMediaCodec.clearCodecs();
	}

	private BlockingQueue<Integer> levels() {
		final BlockingQueue<Integer> levels = new LinkedBlockingQueue<>();
		sensor.addCallback(new MicSensor.SimpleMicCallback() {
			@Override
			public void onPreviewData(final int db) {
				levels.add(db);
			}
		});
		return levels;
	}

	/** Waits for the level of the current amplitude (a packet in flight may still carry the last one). */
	private static void awaitLevel(final BlockingQueue<Integer> levels, final int expected) throws InterruptedException {
		Integer level = null;
		// A timed-out poll gives null and the loop keeps going, so up to ten polls of 2 s each
		// pass before the last value is checked; levels from the previous amplitude are skipped.
		for (int i = 0; (i < 10) && ((level == null) || (level != expected)); i++) {
			level = levels.poll(2, TimeUnit.SECONDS);
		}
		assertEquals(Integer.valueOf(expected), level);
	}

	@Test
	public void levelPreviewFollowsTheToneUntilStopped() throws Exception {
		final BlockingQueue<Integer> levels = levels();
		amplitude = 100;
		sensor.onSync();
		awaitLevel(levels, 30);		// (int)(30 * log10(100)) - 30
		amplitude = 1000;
		// (int)(30 * log10(1000)) - 30 = 60.
		awaitLevel(levels, 60);
		amplitude = 0;
		awaitLevel(levels, -30);	// silence: the level's floor
		sensor.startRecording();	// stops the level preview
		// Clearing after startRecording drops any level posted before the preview stopped.
		levels.clear();
		assertNull(levels.poll(600, TimeUnit.MILLISECONDS));
	}

	@Test
	public void recordingWritesMp4AndTimeFile() throws Exception {
		amplitude = 1000;
		// In seconds on Clock.nanoTime, the scale on which the time file's entries are compared.
		final double startS = Clock.nanoTime() / 1e9;
		sensor.startCapture(System.currentTimeMillis(), 0L, dir);
		Thread.sleep(500);
		sensor.setRecording(true);
		final File mp4 = new File(dir.getUri().getPath(), "mic.mp4");
		final File time = new File(dir.getUri().getPath(), "mic.time");
		// Polls up to 100 times at 50 ms, about 5 s, until the time file has bytes.
		for (int i = 0; (i < 100) && (time.length() == 0); i++) Thread.sleep(50);
		final double endS = Clock.nanoTime() / 1e9;
		// Each time entry is an 8-byte double, one per packet, so the MP4 must hold exactly
		// samples × 2048 bytes; for example 10 entries make 80 bytes and 20480 bytes of audio.
		final int samples = (int)(time.length() / 8);
		assertTrue(samples > 5);
		assertEquals(samples * (long)PACKET, mp4.length());
		final ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(mp4.toPath())).order(ByteOrder.nativeOrder());
		// The square wave starts at +amplitude and then -amplitude, read in native order as the
		// pass-through codec wrote it.
		assertEquals(1000, pcm.getShort(0));
		assertEquals(-1000, pcm.getShort(2));
		final ByteBuffer times = ByteBuffer.wrap(Files.readAllBytes(time.toPath()));
		// The times must rise strictly, the first lying after 0.1 s before the start, and the last
		// must fall before the end.
		double last = startS - 0.1;
		for (int i = 0; i < samples; i++) {
			final double t = times.getDouble(i * 8);
			assertTrue(t > last);
			last = t;
		}
		assertTrue(last < endS);
	}

	@Test
	public void publishingHandsFramesOfThirtyPacketsToTheController() throws Exception {
		final BlockingQueue<FrameData> frames = new LinkedBlockingQueue<>();
		sensor.addController(new IPublishController() {
			@Override public int getSubscriberCount() { return 1; }
			@Override public String getName() { return "test"; }
			@Override public void setConfig(final Object config) { frames.add((FrameData)config); }
			@Override public boolean isActive() { return true; }
			@Override public void wakeWaiters() { }
			@Override public boolean isRunning() { return true; }
			@Override public void release() { }
		});
		amplitude = 500;
		sensor.startPublishing();
		// The controller receives each frame through setConfig, which queues it here.
		final FrameData frame = frames.poll(5, TimeUnit.SECONDS);
		assertNotNull(frame);
		final ByteBuffer header = frame.directBuffer;
		assertEquals(1, header.getInt(4));				// type
		assertEquals(0, header.getInt(8));				// sequence
		// 30 packets × 2048 = 61440 PCM bytes.
		assertEquals(30 * PACKET, header.getInt(20));	// PCM bytes
		assertEquals(30 * PACKET, frame.buffer.remaining());
		// The first sample of the frame is the amplitude, 500.
		assertEquals(500, frame.buffer.order(ByteOrder.nativeOrder()).getShort(0));
	}

	@Test
	public void segmentRollsOverAtTheNextKeyFramePastTheLimit() throws Exception {
		final RecordingInfo info = new RecordingInfo(app, System.currentTimeMillis(), 0L, dir, "video/*", "cam", "mp4");
		// The segment limit is 2 × PACKET = 4096 bytes.
		final MediaSaver saver = new MediaSaver(app, null, null, null, info, null, 2 * PACKET, 30);
		saver.prepare();
		saver.start();
		final int track = saver.addTrack(null, MediaFormat.createVideoFormat("video/avc", 64, 48));
		// Key frames sit at index 0 and 3, and each sample is PACKET bytes; the limit is reached
		// after sample 1 and passed after sample 2, but the split waits for the key frame at 3, so
		// cam.mp4 gets samples 0 to 2 and cam_001.mp4 gets 3 and 4.
		final int[] flags = {MediaCodec.BUFFER_FLAG_KEY_FRAME, 0, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME, 0};
		final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		for (int i = 0; i < flags.length; i++) {
			// Presentation times step by 33333 µs from 1 s.
			bufferInfo.set(0, PACKET, 1000000L + i * 33333L, flags[i]);
			saver.writeSampleData(track, ByteBuffer.allocateDirect(PACKET), bufferInfo);
		}
		saver.stop();
		final String path = dir.getUri().getPath();
		assertEquals(3 * PACKET, new File(path, "cam.mp4").length());	// past the limit, but no key frame yet
		assertEquals(2 * PACKET, new File(path, "cam_001.mp4").length());
		// Each segment's time file holds 8 bytes per sample.
		assertEquals(3 * 8, new File(path, "cam.time").length());
		assertEquals(2 * 8, new File(path, "cam_001.time").length());
		saver.release();
	}
}
