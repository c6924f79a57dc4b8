/*
 * Checks that PacketBuffer.set copies only the requested source range, starting at its offset, and
 * that copyTo rejects a target too small for it. It also checks that PtsGenerator steps timestamps
 * by a whole period per frame.
 */
package com.serenegiant.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;

import org.junit.Test;

public class PacketBufferTest {

	@Test
	public void setCopiesTheSourceRangeFromItsOffset() {
		final ByteBuffer src = ByteBuffer.allocate(20);
		// Each source byte holds its own index, so the packet must hold 4 to 13, and a 9-byte
		// target cannot take its 10 bytes.
		for (int i = 0; i < 20; i++) src.put((byte) i);
		final PacketBuffer packet = new PacketBuffer();
		packet.set(1, src, 4, 10, 1234L, 0);
		final ByteBuffer out = ByteBuffer.allocate(10);
		packet.copyTo(out);
		for (int i = 0; i < 10; i++) assertEquals(i + 4, out.get(i));
		assertEquals(10, packet.getBuffer().remaining());
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> packet.copyTo(ByteBuffer.allocate(9)));
	}

	@Test
	public void ptsGeneratorKeepsPrecision() {
		// 1000000 / 30 is 33333.3 per frame, taken whole: 0, 33333, 66666.
		final PtsGenerator pts = new PtsGenerator(1000000, 30);
		assertEquals(0, pts.nextTimestamp());
		assertEquals(33333, pts.nextTimestamp());
		assertEquals(66666, pts.nextTimestamp());
	}
}
