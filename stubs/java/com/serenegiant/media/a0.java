/*
 * Stand-in for the maker's media constants (com.serenegiant.media.a0): u_2 is a label suffix the
 * app sets at start (MySensorService); nothing in this tree reads it.
 */
package com.serenegiant.media;

public final class a0 {
	private a0() {
	}

	public static String u_2;
}
