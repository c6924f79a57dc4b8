/*
 * Runs two TestPeer nodes on this machine and checks that they discover each other, see group
 * membership, endpoint and headers, exchange shout and whisper messages, and notice leave and
 * exit.
 */
package com.zaldedor.zmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZyreTest {

	/** Two nodes of the stand-in meet, see each other's groups, endpoint and headers, talk and part. */
	@Test
	public void twoNodesMeetTalkAndPart() throws Exception {
		final TestPeer a = new TestPeer("node-a"), b = new TestPeer("node-b");
		// The header is set before start with "%d" and 7, and a reads it back as "7".
		b.zyre.setHeader("X-PORT", "%d", 7);
		a.zyre.start();
		a.zyre.join("grp");
		b.zyre.start();
		b.zyre.join("grp");
		assertEquals("ENTER node-b " + b.zyre.uuid(), a.await("ENTER node-b"));
		assertNotNull(a.await("JOIN grp node-b"));
		assertNotNull(b.await("JOIN grp node-a"));
		// The count leaves out the node itself, so b alone gives 1.
		assertEquals(1, a.zyre.getPeerCount("grp"));
		assertTrue(a.zyre.endpoint(b.zyre.uuid()).startsWith("tcp://127.0.0.1:"));
		assertEquals("7", a.zyre.header(b.zyre.uuid(), "X-PORT"));

		b.zyre.shout("grp", "to all");
		assertNotNull(a.await("SHOUT grp node-b to all"));
		b.zyre.whisper(a.zyre.uuid(), "to a");
		assertNotNull(a.await("WHISPER node-b to a"));

		b.zyre.leave("grp");
		assertNotNull(a.await("LEAVE grp node-b"));
		// After leave, b is gone from grp but still a peer until it is released.
		assertEquals(0, a.zyre.getPeerCount("grp"));
		assertEquals(1, a.zyre.getPeerCount());
		b.zyre.release();
		assertNotNull(a.await("EXIT node-b"));
		assertEquals(0, a.zyre.getPeerCount());
		a.zyre.release();
	}
}
