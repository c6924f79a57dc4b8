/*
 * Stand-in for the GL utility library's renderer holder interface (com.serenegiant.glutils.a_2),
 * written from its caller (UVCSensor): a(width, height) resizes the input, f() releases it.
 */
package com.serenegiant.glutils;

public interface a_2 {
	void a(int width, int height);
	void f();
}
