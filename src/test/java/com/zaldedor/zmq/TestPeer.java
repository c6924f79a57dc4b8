package com.zaldedor.zmq;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;

import com.zaldedor.pupilmobile.AppHost;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** A Zyre node of the tests: each event is kept as "TYPE [group] peerName [content]". */
public final class TestPeer implements Zyre.ZyreDelegater {
	final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	public final Zyre zyre;

	public TestPeer(final String name) {
		zyre = new Zyre(name, this);
	}

	/**
	 * The next event that starts with prefix within 10 s (others are skipped), or null. The main
	 * looper runs meanwhile, as the app's services need it.
	 */
	String await(final String prefix) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			final String event = events.poll(5, TimeUnit.MILLISECONDS);
			if (event == null) AppHost.run(20);
			else if (event.startsWith(prefix)) return event;
		}
		return null;
	}

	/**
	 * The network goes down or up, as ConnectivityManager tells its callbacks, once the app has settled
	 * from what came before: a stop that releases the controllers while a sensor's status is still on
	 * its way to the service's worker kills the worker (getInfoJson's "controller not ready").
	 */
	public static void network(final boolean up) {
		AppHost.settle();
		final ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		final Network network = manager.getActiveNetwork();
		for (final ConnectivityManager.NetworkCallback c : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
			if (up) c.onAvailable(network); else c.onLost(network);
		}
	}

	@Override public boolean onEnter(Zyre node, String peerId, String peerName, CzMsg headers) { events.add("ENTER " + peerName + " " + peerId); return false; }
	@Override public boolean onExit(Zyre node, String peer, String name, CzMsg headers) { events.add("EXIT " + name); return false; }
	@Override public boolean onJoin(Zyre node, String group, String peerId, String peerName, CzMsg headers) { events.add("JOIN " + group + " " + peerName); return false; }
	@Override public boolean onLeave(Zyre node, String group, String peerId, String peerName, CzMsg headers) { events.add("LEAVE " + group + " " + peerName); return false; }
	@Override public boolean onEvasive(Zyre node, String peerId, String peerName, CzMsg headers) { return false; }
	@Override public boolean onShout(Zyre node, String group, String peerId, String peerName, CzMsg msg) { events.add("SHOUT " + group + " " + peerName + " " + msg.popString()); return false; }
	@Override public boolean onWhisper(Zyre node, String peerId, String name, CzMsg msg) { events.add("WHISPER " + name + " " + msg.popString()); return false; }
	@Override public boolean onError(Zyre node, Exception e) { events.add("ERROR " + e); return false; }
}
