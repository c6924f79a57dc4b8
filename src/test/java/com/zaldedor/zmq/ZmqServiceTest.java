/*
 * Drives ZmqService through its two binder interfaces under Robolectric. The first test starts the
 * service's node, watches it from a TestPeer as it enters, joins its groups, talks, drops off the
 * network, comes back and exits. The second test sends a local broadcast and checks that a
 * registered ITimeSyncCallback receives it. The callbacks write into the shared calls queue, and
 * the tests read it in order with timeouts.
 */
package com.zaldedor.zmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaldedor.common.ITimeSync;
import com.zaldedor.common.ITimeSyncCallback;
import com.zaldedor.common.IZyre;
import com.zaldedor.common.IZyreCallback;
import com.zaldedor.pupilmobile.AppConst;
import com.zaldedor.pupilmobile.AppHost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ZmqServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The binder callbacks may run on other threads, so a blocking queue lets the test wait on
	 * them. A poll that times out returns null, which fails the assertEquals instead of hanging
	 * the test.
	 */
	private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

	/**
	 * Only status, error and whisper events are recorded. The whisper entry is the "join group
	 * peer" line the first test expects, and the other events are dropped.
	 */
	private final IZyreCallback.Stub callback = new IZyreCallback.Stub() {
		@Override public void onStatus(int status) { calls.add("status " + status); }
		@Override public void onError(ZmqError error) { calls.add("error"); }
		@Override public void onPeerEnter(String endpoint, String name, String headers) {}
		@Override public void onPeerJoin(String endpoint, String event) {}
		@Override public void onPeerLeave(String endpoint, String event) {}
		@Override public void onPeerExit(String endpoint, String event) {}
		@Override public void onWhisper(String group, String peer, String name) { calls.add("join " + group + " " + peer); }
		@Override public void onShout(String endpoint, String event, String message) {}
		@Override public void onPeerEvent(String endpoint, String message) {}
	};

	/** The bound service runs a node named by the setting in both groups, reports peers, and follows the network. */
	@Test
	public void nodeJoinsGroupsAndFollowsNetwork() throws Exception {
		// commit() writes the name synchronously, so it is stored before the service is created.
		AppConst.getDefaultPrefs(context).edit().putString("app_key_node_name", "phone-1").commit();
		final ServiceController<ZmqService> service = Robolectric.buildService(ZmqService.class).create();
		// The intent's action is the interface's name. The second test asks for ITimeSync in the
		// same way.
		final IZyre zyre = IZyre.Stub.asInterface(service.get().onBind(new Intent(IZyre.class.getName())));
		zyre.addCallback(callback);
		final TestPeer peer = new TestPeer("desktop");
		peer.zyre.start();
		peer.zyre.join("pupil-mobile-v3");
		assertNotNull(peer.await("ENTER phone-1"));
		assertNotNull(peer.await("JOIN pupil-mobile-v3 phone-1"));
		assertNotNull(peer.await("JOIN default-time_sync-v1 phone-1"));
		// The peer's own uuid comes back in the entry, and it must arrive before status 1 for the
		// two polls to match in order.
		assertEquals("join pupil-mobile-v3 " + peer.zyre.uuid(), calls.poll(10, TimeUnit.SECONDS));
		assertEquals("status 1", calls.poll(10, TimeUnit.SECONDS));

		zyre.whisper(peer.zyre.uuid(), "one");
		assertNotNull(peer.await("WHISPER phone-1 one"));
		zyre.shout("pupil-mobile-v3", "all");
		assertNotNull(peer.await("SHOUT pupil-mobile-v3 phone-1 all"));

		// With the network off, the peer must see the node leave the group and then exit. Turning
		// the network back on brings it back with a fresh ENTER.
		TestPeer.network(false);
		assertNotNull(peer.await("LEAVE pupil-mobile-v3 phone-1"));
		assertNotNull(peer.await("EXIT phone-1"));
		TestPeer.network(true);
		assertNotNull(peer.await("ENTER phone-1"));

		// Destroying the service takes the node off the network, so the peer sees a second EXIT.
		service.destroy();
		assertNotNull(peer.await("EXIT phone-1"));
		peer.zyre.release();
	}

	/** A time offset broadcast inside the app reaches every registered ITimeSyncCallback. */
	@Test
	public void timeSyncBroadcastReachesCallbacks() throws Exception {
		final ServiceController<ZmqService> service = Robolectric.buildService(ZmqService.class).create();
		final ITimeSync timeSync = ITimeSync.Stub.asInterface(service.get().onBind(new Intent(ITimeSync.class.getName())));
		timeSync.registerCallback(new ITimeSyncCallback.Stub() {
			// Double.toString prints 0.25 as "0.25" and 0.001 as "0.001", which is plain notation
			// down to 1e-3. A jitter of 0.0001 would print as "1.0E-4" and fail the comparison.
			@Override public void onTimeSync(double offset, double jitter) { calls.add(offset + " " + jitter); }
		});
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("app_action_update_time_sync")
			.putExtra("app_extra_update_time_sync_offset_secs", 0.25)
			.putExtra("app_extra_update_time_sync_jitter_secs", 0.001));
		// LocalBroadcastManager delivers through the main looper, which Robolectric only runs when
		// it is idled here.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("0.25 0.001", calls.poll(5, TimeUnit.SECONDS));
		service.destroy();
		AppHost.finish();
	}
}
