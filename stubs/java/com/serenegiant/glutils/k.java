/*
 * Stand-in for the GL utility library's renderer callback (com.serenegiant.glutils.k), written from
 * its caller (UVCSensor): a() a frame reached the renderer's input Surface, a(Surface) the input
 * Surface was made, b() it was released.
 */
package com.serenegiant.glutils;

import android.view.Surface;

public interface k {
	void a();
	void a(Surface surface);
	void b();
}
