/*
 * Stand-in for the maker's hex helper (lib.base.utils.HexBytes): bytes written as a hex string.
 */
package lib.base.utils;

import java.nio.ByteBuffer;

public final class HexBytes {
	private HexBytes() {
	}

	/** "0A1B..." as a buffer of the bytes 0x0A, 0x1B, ... ready to read. */
	public static ByteBuffer toByteBuffer(final String hex) {
		final byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return ByteBuffer.wrap(bytes);
	}
}
