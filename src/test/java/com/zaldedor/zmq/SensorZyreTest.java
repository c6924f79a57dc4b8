/*
 * Drives the sensor service's network side end to end under Robolectric, with a TestPeer named
 * "desktop" standing in for the second node. setUp registers an accelerometer and a gyroscope,
 * binds MySensorService through SensorClient with endpoints on loopback, and waits until the phone
 * node "phone-2" has joined the time-sync group and the IMU has a data endpoint. Each test then
 * has the desktop join GROUP and checks what the phone sends or does in return. All waiting runs
 * the main looper through AppHost, so the services keep working while the test blocks.
 */
package com.zaldedor.zmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.usb.UsbDevice;

import com.zaldedor.pupilmobile.AppConst;
import com.zaldedor.pupilmobile.AppHost;
import com.zaldedor.pupilmobile.MySensorService;
import com.zaldedor.sensor.IBaseSensor;
import com.zaldedor.sensor.ISensor;
import com.zaldedor.sensor.SensorClient;
import com.zaldedor.sensor.SensorType;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The network's jobs through the sensor service: MySensorService bound through SensorClient with the
 * network up, so it binds ZmqService and announces its sensors; the desktop is a second node.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorZyreTest {
	private static final String GROUP = "pupil-mobile-v3";
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private Application app;
	private SensorClient client;
	private final TestPeer desktop = new TestPeer("desktop");

	@Before
	public void setUp() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		System.setProperty("endpoint.address", "127.0.0.1");
		app = RuntimeEnvironment.getApplication();
		// Committed before the client is built, so the phone node's events carry "phone-2", which
		// every awaited prefix in this class matches.
		AppConst.getDefaultPrefs(app).edit().putString("app_key_node_name", "phone-2").commit();
		// With both sensors registered an IMU sensor exists; every
		// getSensors(SensorType.IMU).iterator().next() here would throw NoSuchElementException
		// without one.
		final ShadowSensorManager sensors = shadowOf((android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		desktop.zyre.start();
		client = new SensorClient(app, MySensorService.class, new SensorClient.Callback() {
			@Override public void onConnected() { }
			@Override public void onDisconnected() { }
		});
		// The desktop hearing the phone join the time-sync group shows the node is up before the
		// IMU is looked up.
		assertNotNull(desktop.await("JOIN default-time_sync-v1 phone-2"));
		// announced once both of ZmqService's binders are connected: the IMU then has its data socket
		final IBaseSensor imu = client.getSensors(SensorType.IMU).iterator().next();
		await(() -> {
			try {
				return imu.getInfoJson().has("data_endpoint");
			} catch (final Exception e) {
				return false;
			}
		});
	}

	@After
	public void tearDown() {
		// Pending looper work finishes before the client and its services are released.
		AppHost.settle();
		client.release();
		AppHost.finish();
		desktop.zyre.release();
	}

	private static void await(final BooleanSupplier condition) {
		// Up to 500 checks with 20 ms of looper time between them, about 10 s; the final assert
		// turns a timeout into a test failure.
		for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) AppHost.run(20);
		assertTrue(condition.getAsBoolean());
	}

	/** The attach messages whispered to the desktop after it joins, by sensor uuid. */
	private Map<String, JSONObject> joinAndHear() throws Exception {
		desktop.zyre.join(GROUP);
		final Map<String, JSONObject> heard = new HashMap<>();
		// Counted once, before listening: one attach whisper is expected per connected sensor, and
		// a repeated uuid only overwrites its entry, so with 3 connected sensors the loop ends
		// after 3 distinct uuids.
		int connected = 0;
		for (final IBaseSensor sensor : client.getAllSensors()) if (sensor.isConnected()) connected++;
		while (heard.size() < connected) {
			final String whisper = desktop.await("WHISPER phone-2 ");
			assertNotNull(whisper);
			// The event reads "WHISPER phone-2 <json>", so cutting the prefix leaves the JSON.
			final JSONObject attach = new JSONObject(whisper.substring("WHISPER phone-2 ".length()));
			heard.put(attach.getString("sensor_uuid"), attach);
		}
		return heard;
	}

	/** A sensor's command and notify endpoints answer: refresh_controls comes back as updates. */
	private void assertEndpointsWork(final JSONObject attach) throws Exception {
		final ZmqContext context = new ZmqContext();
		final ZmqSocket notify = new ZmqSocket(context, Zmq.SocketType.ZMQ_SUB);
		final ZmqSocket commands = new ZmqSocket(context, Zmq.SocketType.ZMQ_PUSH);
		notify.connect(attach.getString("notify_endpoint"));
		notify.subscribe("");
		commands.connect(attach.getString("command_endpoint"));
		String uuid = null;
		// The subscription reaches the publisher asynchronously and updates sent before it are
		// lost, so the command is resent until recvString stops returning null.
		for (int i = 0; (i < 20) && (uuid == null); i++) {	// until the subscription has arrived
			// Two frames: the target sensor's uuid, then the JSON command.
			commands.send(attach.getString("sensor_uuid"), Zmq.TransmitOpt.ZMQ_SNDMORE);
			commands.send("{\"action\":\"refresh_controls\"}");
			uuid = notify.recvString();
		}
		assertEquals(attach.getString("sensor_uuid"), uuid);
		// The first notify frame is the uuid; the second is the JSON body.
		assertEquals("update", new JSONObject(notify.recvString()).getString("subject"));
		notify.release();
		commands.release();
		context.release();
	}

	@Test
	public void aJoiningPeerHearsEveryConnectedSensor() throws Exception {
		final Map<String, JSONObject> heard = joinAndHear();
		assertFalse(heard.isEmpty());
		for (final JSONObject attach : heard.values()) {
			assertEquals("attach", attach.getString("subject"));
			assertTrue(attach.getString("notify_endpoint").matches("tcp://127\\.0\\.0\\.1:\\d+"));
			assertTrue(attach.getString("command_endpoint").matches("tcp://127\\.0\\.0\\.1:\\d+"));
			assertTrue(attach.has("sensor_name") && attach.has("sensor_type"));
		}
		final IBaseSensor imu = client.getSensors(SensorType.IMU).iterator().next();
		// The map is keyed by sensor_uuid, so this lookup relies on the IMU's name being its uuid.
		assertTrue(heard.get(imu.getName()).getString("data_endpoint").matches("tcp://127\\.0\\.0\\.1:\\d+"));
		assertEndpointsWork(heard.get(imu.getName()));
	}

	@Test
	public void aCameraPlugShoutsAttachAndUnplugShoutsDetach() throws Exception {
		desktop.zyre.join(GROUP);
		// Waiting for the first whisper ensures the join is complete before the camera is plugged.
		assertNotNull(desktop.await("WHISPER phone-2 "));
		// a camera that plays: one that fails to open goes offline, before or after the service
		// listens to it, so its attach shout came or not by chance
		AppHost.cameraInput(temp.getRoot());
		final UsbDevice camera = AppHost.plugCamera("Cam", true);
		JSONObject attach;
		do {	// other sensors' status changes shout their attach messages too
			// A limit of 4 keeps the JSON whole, spaces included, after "SHOUT", the group and the
			// peer name.
			attach = new JSONObject(desktop.await("SHOUT " + GROUP + " phone-2 {\"subject\":\"attach\"").split(" ", 4)[3]);
		} while (!SensorType.VIDEO.getLabel().equals(attach.getString("sensor_type")));
		assertEquals("Cam", attach.getString("sensor_name"));
		AppHost.unplug(camera);
		final JSONObject detach = new JSONObject(desktop.await("SHOUT " + GROUP + " phone-2 {\"subject\":\"detach\"").split(" ", 4)[3]);
		assertEquals(attach.getString("sensor_uuid"), detach.getString("sensor_uuid"));
	}

	@Test
	public void theLastPeerLeavingStopsPublishing() throws Exception {
		joinAndHear();
		final ISensor imu = (ISensor) client.getSensors(SensorType.IMU).iterator().next();
		imu.applyConfig(new JSONObject("{\"action\":\"set_control_value\",\"control_id\":\"streaming\",\"value\":true}"));
		// Streaming makes the IMU active; with the desktop as the group's only peer, its leaving
		// must make it inactive again.
		await(imu::isActive);
		desktop.zyre.leave(GROUP);
		await(() -> !imu.isActive());
	}

	@Test
	public void networkDownStopsNodeAndSocketsAndUpStartsThem() throws Exception {
		// Taken before the network goes down, so its port can be tried afterwards.
		final String commands = joinAndHear().values().iterator().next().getString("command_endpoint");
		TestPeer.network(false);
		assertNotNull(desktop.await("EXIT phone-2"));
		// the sensors' sockets are closed: their port can be bound again
		final ZmqContext context = new ZmqContext();
		final ZmqSocket socket = new ZmqSocket(context, Zmq.SocketType.ZMQ_PULL);
		boolean bound = false;
		// Binding the same port on all interfaces throws while the old socket still holds it; 50
		// tries with 100 ms of looper time give the close about 5 s.
		for (int i = 0; (i < 50) && !bound; i++) {
			try {
				socket.bind(commands.replace("127.0.0.1", "*"));
				bound = true;
			} catch (final Exception e) {
				AppHost.run(100);
			}
		}
		assertTrue(bound);
		socket.release();
		context.release();
		TestPeer.network(true);
		// The desktop stayed in the group, so a restarted node both enters again and whispers its
		// attach messages again.
		assertNotNull(desktop.await("ENTER phone-2"));
		assertNotNull(desktop.await("WHISPER phone-2 "));
	}
}
