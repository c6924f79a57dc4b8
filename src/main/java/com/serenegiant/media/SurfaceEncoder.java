/*
 * Video encoder whose input is the Surface returned by getSurface.
 */
package com.serenegiant.media;

import android.view.Surface;

public interface SurfaceEncoder extends VideoEncoder {
	/** Surfaceを返す */
	public Surface getSurface();
}
