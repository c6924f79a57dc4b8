package com.zaldedor.timesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Follower against a server in the test; the jump branch is TimeSyncTest's. */
@RunWith(RobolectricTestRunner.class)
public class FollowerTest {
	/** Up to 10 ms off: the offset moves in steps of at most 0.5 ms, each one broadcast. */
	@Test
	public void slewsSmallOffsetInSteps() throws Exception {
		final BlockingQueue<double[]> broadcasts = new LinkedBlockingQueue<>();
		try (ClockServer server = new ClockServer(0.003)) {
			final Follower follower = new Follower(10000, (offset, jitter) -> broadcasts.add(new double[] {offset, jitter}));
			follower.setServer("127.0.0.1", server.port());
			follower.start();
			double last = 0.0;
			int steps = 0;
			double[] b;
			while ((b = broadcasts.poll(steps == 0 ? 10 : 1, TimeUnit.SECONDS)) != null) {
				assertTrue(Math.abs(b[0] - last) <= 5e-4 + 1e-12);
				last = b[0];
				steps++;
			}
			follower.stop(true);
			assertTrue(steps >= 5);
			assertEquals(0.003, last, 5e-4);
		}
	}
}
