/*
 * Tests the socket layer against a fresh ZmqContext, with an XPUB socket a and a SUB socket b
 * built for each test and released after it, sockets before their context. The tests check binding
 * to a port range, poller callbacks on a worker thread, and a subscriber runner that connects,
 * subscribes and hands messages to overridable hooks.
 */
package com.zaldedor.zmq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZmqSocketTest {
	private ZmqContext context;
	private ZmqSocket a, b;

	@Before
	public void setUp() throws IOException {
		context = new ZmqContext();
		a = new ZmqSocket(context, Zmq.SocketType.ZMQ_XPUB);
		b = new ZmqSocket(context, Zmq.SocketType.ZMQ_SUB);
	}

	@After
	public void tearDown() {
		a.release();
		b.release();
		context.release();
	}

	/** A taken port fails the bind, and bindToRandomPort moves on to another port of the range. */
	@Test
	public void bindToRandomPortSkipsATakenPort() throws IOException {
		final int taken = a.bindToRandomPort("tcp://127.0.0.1");
		try {
			// A range of one port that a already holds leaves no port to try, so an IOException is
			// expected.
			b.bindToRandomPort("tcp://127.0.0.1", taken, taken);
			fail("bound a taken port");
		} catch (final IOException expected) {
			// every try failed
		}
		// This takes the neighbouring port, going down only at the top of the range. For example,
		// taken 5555 gives 5556 and the range 5555..5556, where the only free port is 5556.
		final int other = taken < 0xffff ? taken + 1 : taken - 1;
		assertEquals(other, b.bindToRandomPort("tcp://127.0.0.1", Math.min(taken, other), Math.max(taken, other)));
	}

	/** The poller's thread reports the XPUB socket readable for each (un)subscription of a SUB. */
	@Test
	public void pollerReportsSubscriptions() throws Exception {
		final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
		// The handler runs on the poller's thread and reads one frame without blocking for each
		// readable event.
		final ZmqPoller poller = new ZmqPoller(1, (socket, events) -> {
			if ((events & ZmqPoller.ZMQ_POLLIN) != 0) {
				frames.add(socket.recv(Zmq.TransmitOpt.ZMQ_DONTWAIT).toBytes());
			}
		});
		final int port = a.bindToRandomPort("tcp://127.0.0.1");
		poller.register(a, ZmqPoller.ZMQ_POLLIN);
		poller.start(1000);
		b.connect("tcp://127.0.0.1:" + port);
		b.subscribe("imu");
		// An XPUB socket receives each subscription as a frame: a first byte of 1 for subscribe or
		// 0 for unsubscribe, followed by the topic.
		assertArrayEquals(new byte[] {1, 'i', 'm', 'u'}, frames.poll(5, TimeUnit.SECONDS));
		b.unsubscribe("imu");
		assertArrayEquals(new byte[] {0, 'i', 'm', 'u'}, frames.poll(5, TimeUnit.SECONDS));
		// The poller is stopped before the socket is unregistered and the poller released.
		poller.stop();
		poller.unregister(a);
		poller.release();
	}

	/** A subscriber runner connects to the endpoint it is given, subscribes its topic and gets the UUIDs sent there. */
	@Test
	public void subscriberRunnerConnectsAndReceivesOnItsTopic() throws Exception {
		final String uuid = UUID.randomUUID().toString();
		final BlockingQueue<String> got = new LinkedBlockingQueue<>();
		final ZmqController controller = new ZmqController(context, 0) {
			// initialize only marks the controller running, so the runner has a controller to
			// check without real setup.
			@Override protected void initialize(final ZmqContext context) { running = true; }
			@Override public void setConfig(final Object config) {}
		};
		final int port = a.bindToRandomPort("tcp://127.0.0.1");
		final ZmqSubscriberRunner runner = new ZmqSubscriberRunner(controller, context, "tcp://127.0.0.1:" + port, uuid) {
			@Override protected void onConnected(final int connected) { got.add("port " + connected); }
			@Override protected void onMessage(final String message, final ZmqSocket socket) { got.add(message); }
			// Any exception ends the runner.
			@Override protected boolean shouldStop(final Exception e) { return true; }
		};
		final Thread thread = new Thread(runner);
		thread.start();
		assertEquals("port " + port, got.poll(5, TimeUnit.SECONDS));
		String message = null;
		// A SUB connection drops messages sent before its subscription has propagated. Up to 50
		// tries of 100 ms each give it about 5 seconds.
		for (int i = 0; (i < 50) && (message == null); i++) {	// until the subscription has reached a
			// The message is the uuid itself, so it matches the uuid topic the runner subscribed
			// to.
			a.send(uuid);
			message = got.poll(100, TimeUnit.MILLISECONDS);
		}
		assertEquals(uuid, message);
		// After stop, the runner's thread must end within 5 seconds.
		runner.stop();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
