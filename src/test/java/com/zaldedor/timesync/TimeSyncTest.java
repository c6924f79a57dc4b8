package com.zaldedor.timesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaldedor.pupilmobile.AppConst;
import com.zaldedor.pupilmobile.AppHost;
import com.zaldedor.pupilmobile.MySensorService;
import com.zaldedor.sensor.IBaseSensor;
import com.zaldedor.sensor.SensorClient;
import com.zaldedor.sensor.SensorType;
import com.zaldedor.zmq.CzMsg;
import com.zaldedor.zmq.TestPeer;
import com.zaldedor.zmq.Zmq;
import com.zaldedor.zmq.ZmqContext;
import com.zaldedor.zmq.ZmqSocket;
import com.zaldedor.zmq.Zyre;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Time sync through the app as it runs: MySensorService bound through SensorClient with the
 * network up binds ZmqService, whose node follows a time-sync server that a peer in the test
 * announces through Zyre.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {
	private static final String GROUP = "default-time_sync-v1";

	/** The content frames of a shout, as a time-sync server sends them. */
	private static final class Frames extends CzMsg {
		Frames(final String... frames) {
			for (final String frame : frames) nativeCzMsgAddString(mNativePtr, frame);
		}
	}

	private static boolean followerRunning() {
		for (final Thread t : Thread.getAllStackTraces().keySet()) {
			if ("Follower".equals(t.getName()) && t.isAlive()) return true;
		}
		return false;
	}

	/**
	 * The server shouts [rate, port] and serves a clock 0.25 s ahead (the jump branch): the
	 * Follower's offset, measured within its jitter, is stored by SensorService and moves a
	 * streamed key press's timestamp; when the server leaves the group the Follower stops.
	 */
	@Test
	public void serverOffsetReachesStreamedTimestamps() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		System.setProperty("endpoint.address", "127.0.0.1");
		final Application app = RuntimeEnvironment.getApplication();
		final SharedPreferences prefs = AppConst.getDefaultPrefs(app);
		final SensorClient client = new SensorClient(app, MySensorService.class, new SensorClient.Callback() {
			@Override public void onConnected() { }
			@Override public void onDisconnected() { }
		});
		final Zyre server = new TestPeer("clock").zyre;
		final ZmqContext context = new ZmqContext();
		final ZmqSocket data = new ZmqSocket(context, Zmq.SocketType.ZMQ_SUB);
		try (ClockServer clock = new ClockServer(0.25)) {
			server.start();
			server.join(GROUP);
			for (int i = 0; (i < 100) && !prefs.contains("app_key_time_sync_offset_secs"); i++) {
				server.shout(GROUP, new Frames("0.5", Integer.toString(clock.port())));
				AppHost.run(100);
			}
			final double offset = Double.parseDouble(prefs.getString("app_key_time_sync_offset_secs", "NaN"));
			final double jitter = Double.parseDouble(prefs.getString("app_key_time_sync_jitter_secs", "NaN"));
			assertEquals(0.25, offset, Math.max(jitter, 5e-4));

			client.resume();	// adds the key sensor, as the activity does; its data socket comes from a worker
			assertTrue(AppHost.runUntil(() -> {
				try {
					return client.getSensors(SensorType.KEY).iterator().next().getInfoJson().has("data_endpoint");
				} catch (final Exception e) {
					return false;
				}
			}, 5000));
			final IBaseSensor key = client.getSensors(SensorType.KEY).iterator().next();
			data.connect(key.getInfoJson().getString("data_endpoint"));
			data.subscribe("");
			key.applyConfig(new JSONObject("{\"action\":\"set_control_value\",\"control_id\":\"streaming\",\"value\":true}"));
			final KeyEvent event = new KeyEvent(1000L, 2000L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, 0);
			String name = null;
			for (int i = 0; (i < 40) && (name == null); i++) {
				LocalBroadcastManager.getInstance(app).sendBroadcast(
					new Intent("APP_ACTION_ON_KEY_EVENT").putExtra("APP_EXTRA_KEY_EVENT", event));
				AppHost.run(20);
				name = data.recvString();
			}
			assertNotNull(name);
			final ByteBuffer header = ByteBuffer.wrap(data.recv().toBytes()).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(2.0 + offset, header.getDouble(4), 1e-9);	// event time 2000 ms

			assertTrue(followerRunning());
			server.leave(GROUP);
			for (int i = 0; (i < 50) && followerRunning(); i++) Thread.sleep(100);
			assertFalse(followerRunning());
		} finally {
			data.release();
			context.release();
			server.release();
			client.release();
			AppHost.finish();
		}
	}
}
