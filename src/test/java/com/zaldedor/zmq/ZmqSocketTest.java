package com.zaldedor.zmq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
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
			b.bindToRandomPort("tcp://127.0.0.1", taken, taken);
			fail("bound a taken port");
		} catch (final IOException expected) {
			// every try failed
		}
		final int other = taken < 0xffff ? taken + 1 : taken - 1;
		assertEquals(other, b.bindToRandomPort("tcp://127.0.0.1", Math.min(taken, other), Math.max(taken, other)));
	}

	/** The poller's thread reports the XPUB socket readable for each (un)subscription of a SUB. */
	@Test
	public void pollerReportsSubscriptions() throws Exception {
		final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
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
		assertArrayEquals(new byte[] {1, 'i', 'm', 'u'}, frames.poll(5, TimeUnit.SECONDS));
		b.unsubscribe("imu");
		assertArrayEquals(new byte[] {0, 'i', 'm', 'u'}, frames.poll(5, TimeUnit.SECONDS));
		poller.stop();
		poller.unregister(a);
		poller.release();
	}
}
