package com.zaldedor.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaldedor.publishing.ZmqPublishController;
import com.zaldedor.pupilmobile.AppConst;
import com.zaldedor.zmq.Zmq;
import com.zaldedor.zmq.ZmqContext;
import com.zaldedor.zmq.ZmqSocket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A peer's side of a sensor's sockets, over the app's own ZmqContext and ZmqSocket: the session's
 * ZmqSensorController (PULL commands, PUB notifications) and the key sensor's ZmqPublishController
 * (XPUB data), made the way SensorService makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorSocketsTest {
	/**
	 * The value is spliced in as raw JSON: numbers and booleans go in bare, while strings must
	 * bring their own quotes, as in "\"day/one\"".
	 */
	private static final String SET = "{\"action\":\"set_control_value\",\"control_id\":\"%s\",\"value\":%s}";

	private Application app;
	private ZmqContext context;
	private final ControllerManager controllers = new ControllerManager();
	private final List<ZmqSocket> clients = new ArrayList<>();
	private KeySensor key;
	private ZmqPublishController publisher;
	private JSONObject info;
	private ZmqSocket commands, notify;

	@Before
	public void setUp() throws Exception {
		System.setProperty("endpoint.address", "127.0.0.1");
		app = RuntimeEnvironment.getApplication();
		context = new ZmqContext();
		key = new KeySensor(app, new DeviceInfo(SensorType.KEY, 0x40000, "key", null));
		// as SensorService.addSensor: the session's controller takes the sensor, which gets a publisher
		controllers.getController(context, true).addSensor(key);
		publisher = new ZmqPublishController(context, key, 2);
		// Up to 100 × 50 ms for the endpoints to get real ports; info keeps the last JSON read, so
		// a failure message shows it.
		for (int i = 0; (i < 100) && !bound(info = key.getInfoJson()); i++) Thread.sleep(50);
		assertTrue(info.toString(), bound(info));
		commands = client(Zmq.SocketType.ZMQ_PUSH, info.getString("command_endpoint"));
		notify = client(Zmq.SocketType.ZMQ_SUB, info.getString("notify_endpoint"));
		// The empty prefix subscribes to every notification.
		notify.subscribe("");
	}

	@After
	public void tearDown() {
		// Client sockets go first and the context last, after every socket and controller made on
		// it.
		for (final ZmqSocket socket : clients) socket.release();
		key.release();
		publisher.release();
		controllers.releaseAll();
		context.release();
	}

	private static boolean bound(final JSONObject info) throws Exception {
		// An endpoint ending in :0 doesn't count as bound; the data endpoint only has to be
		// listed.
		return info.getString("command_endpoint").startsWith("tcp://127.0.0.1:")
			&& !info.getString("command_endpoint").endsWith(":0")
			&& !info.getString("notify_endpoint").endsWith(":0") && info.has("data_endpoint");
	}

	private ZmqSocket client(final Zmq.SocketType type, final String endpoint) throws Exception {
		final ZmqSocket socket = new ZmqSocket(context, type);
		clients.add(socket);
		// Caps each send at 2000 rather than letting it wait on a peer that isn't there.
		socket.setSendTimeout(2000);
		socket.connect(endpoint);
		return socket;
	}

	private void command(final IBaseSensor sensor, final String json) {
		// Two frames: the sensor's name, by which the controller picks the sensor, then the JSON
		// command.
		commands.send(sensor.getName(), Zmq.TransmitOpt.ZMQ_SNDMORE);
		commands.send(json);
	}

	/** The next notification [uuid, json] of the sensor whose subject and field match, skipping others. */
	private JSONObject awaitNotify(final IBaseSensor sensor, final String subject, final String field, final Object value) throws Exception {
		final long end = System.currentTimeMillis() + 5000;
		// Non-matching notifications are read and dropped, and a null first frame is skipped,
		// until the 5 s deadline passes.
		while (System.currentTimeMillis() < end) {
			final String uuid = notify.recvString();
			if (uuid == null) continue;
			final JSONObject msg = new JSONObject(notify.recvString());
			// The field is compared with equals, so its Java type matters as well as its value.
			if (uuid.equals(sensor.getName()) && subject.equals(msg.getString("subject")) && value.equals(msg.opt(field))) return msg;
		}
		throw new AssertionError("no " + subject + " with " + field + "=" + value);
	}

	/** A new subscriber misses what was sent before its subscription arrived: refresh until it hears. */
	private Set<String> refreshControls(final IBaseSensor sensor) throws Exception {
		final Set<String> controls = new HashSet<>();
		for (int i = 0; (i < 20) && controls.isEmpty(); i++) {
			command(sensor, "{\"action\":\"refresh_controls\"}");
			// Each round sends the refresh, then drains every waiting notification until a receive
			// returns null, keeping the control ids of this sensor's updates; at most 20 rounds.
			for (String uuid; (uuid = notify.recvString()) != null; ) {
				final JSONObject msg = new JSONObject(notify.recvString());
				if (uuid.equals(sensor.getName()) && "update".equals(msg.getString("subject"))) controls.add(msg.getString("control_id"));
			}
		}
		return controls;
	}

	/** Waits up to 5 s, letting Robolectric's clock advance with it (the sensors post delayed tasks). */
	private static void await(final BooleanSupplier condition) throws InterruptedException {
		// 100 rounds of 50 ms looper time plus 50 ms of real sleep; the final assertTrue fails the
		// test if the condition never held.
		for (int i = 0; (i < 100) && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void commandsChangeControlsAndComeBackAsUpdates() throws Exception {
		assertTrue(refreshControls(key).containsAll(List.of("capture_session_name", "local_capture", "streaming")));
		// Turning streaming on is echoed as an update about that control, and the sensor turns
		// active afterwards.
		command(key, String.format(SET, "streaming", true));
		awaitNotify(key, "update", "control_id", "streaming");
		await(key::isActive);
		command(key, String.format(SET, "streaming", false));
		await(() -> !key.isActive());
		// the app sensor shares the session's sockets; commands reach it by its uuid
		final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
		// A listener that records each begin and end call in a queue, so the command's effect can
		// be waited on from this thread.
		final AppSensor appSensor = new AppSensor(app, new AppSensor.AppSensorListener() {
			@Override public String beginRecording(final String name) { calls.add("begin " + name); return name; }
			@Override public boolean isReady() { return false; }
			@Override public void endRecording() { calls.add("end"); }
			@Override public boolean isActive() { return true; }
		});
		controllers.getController(context, true).addSensor(appSensor);
		// The slash in the name comes back as an underscore, in the update and in the saved
		// preference alike.
		command(appSensor, String.format(SET, "capture_session_name", "\"day/one\""));
		assertEquals("day_one", awaitNotify(appSensor, "update", "control_id", "capture_session_name")
			.getJSONObject("changes").getString("value"));
		assertEquals("day_one", AppConst.getDefaultPrefs(app).getString("app_key_recording_name", null));
		command(appSensor, String.format(SET, "local_capture", true));
		// Waits up to 5 s for local_capture to reach beginRecording with the cleaned name.
		assertEquals("begin day_one", calls.poll(5, TimeUnit.SECONDS));
		appSensor.release();
	}

	@Test
	public void badCommandsComeBackAsErrors() throws Exception {
		refreshControls(key);
		command(key, String.format(SET, "no_such_control", 1));
		// The error code this test expects for an unknown control id is -1070, and for a value of
		// the wrong type (a string for streaming) -1030.
		awaitNotify(key, "error", "error_no", -1070);
		command(key, String.format(SET, "streaming", "\"maybe\""));
		awaitNotify(key, "error", "error_no", -1030);
		// a uuid of no sensor is not dispatched; every sensor reports it
		final String stranger = UUID.randomUUID().toString();
		commands.send(stranger, Zmq.TransmitOpt.ZMQ_SNDMORE);
		commands.send(String.format(SET, "streaming", true));
		// The error comes under the key sensor's name and quotes the unknown uuid, and the command
		// starts nothing.
		assertTrue(awaitNotify(key, "error", "error_no", -9999).getString("error_str").contains(stranger));
		assertFalse(key.isActive());
	}

	@Test
	public void keyPressesStreamAsFramesToADataSubscriber() throws Exception {
		final ZmqSocket data = client(Zmq.SocketType.ZMQ_SUB, info.getString("data_endpoint"));
		data.subscribe("");
		command(key, String.format(SET, "streaming", true));
		await(key::isActive);
		final KeyEvent event = new KeyEvent(1000L, 2000L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, 0);
		String name = null;
		for (int i = 0; (i < 20) && (name == null); i++) {
			// frames sent before the subscription reached the XPUB socket are dropped
			LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent("APP_ACTION_ON_KEY_EVENT").putExtra("APP_EXTRA_KEY_EVENT", event));
			// Idling the main looper delivers the local broadcast to the key sensor.
			shadowOf(Looper.getMainLooper()).idle();
			// The first frame of a published message is the sensor's name; null means nothing was
			// heard yet, so the press is sent again, 20 times at most.
			name = data.recvString();
		}
		assertEquals(key.getName(), name);
		// The second frame is a 16-byte little-endian header and the third the event's payload.
		final ByteBuffer header = ByteBuffer.wrap(data.recv().toBytes()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(16, header.limit());
		assertEquals(2.0, header.getDouble(4), 1e-9);
		assertEquals(7, header.getInt(12));
		final byte[] payload = data.recv().toBytes();
		assertEquals(KeyEvent.ACTION_DOWN, payload[6]);
		// the subscriber leaving reaches the sensor, which stops publishing
		data.release();
		await(() -> !key.isActive());
	}
}
