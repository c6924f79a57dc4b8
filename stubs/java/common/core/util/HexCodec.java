/*
 * Stand-in for the maker's codec helper (common.core.util.HexCodec): finds H.264 start codes. KEY
 * and transform exist only so CodecUtils compiles: there is no key and no cipher.
 */
package common.core.util;

public final class HexCodec {
	private HexCodec() {
	}

	/** No key. */
	public static final byte[] KEY = new byte[0];

	/** No cipher: always throws. */
	public static int transform(final byte[] data, final int max, final byte[] key, final int keyLength) {
		throw new UnsupportedOperationException("no cipher");
	}

	/**
	 * Index of the first start code (00 00 01 or 00 00 00 01) at or after from; a 00 00 01 that ends
	 * a 00 00 00 01 starting before from is skipped. -1 when there is none.
	 */
	public static int findStartCode(final byte[] data, final int from) {
		for (int i = Math.max(from, 0); i + 2 < data.length; i++) {
			if ((data[i] == 0) && (data[i + 1] == 0)) {
				if ((data[i + 2] == 1) && ((i == 0) || (data[i - 1] != 0))) {
					return i;
				}
				if ((i + 3 < data.length) && (data[i + 2] == 0) && (data[i + 3] == 1)) {
					return i;
				}
			}
		}
		return -1;
	}
}
