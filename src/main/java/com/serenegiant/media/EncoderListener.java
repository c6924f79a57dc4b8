/*
 * Callbacks an encoder invokes on prepare, start (with a surface, a type and an encoder-driven
 * flag) and stop, plus an exception on error.
 */
package com.serenegiant.media;

import android.view.Surface;

public interface EncoderListener {
	public void onPrepared(Encoder encoder);
	public void onStopped(Encoder encoder);
	public void onStarted(Encoder encoder, Surface surface, int type, boolean isEncoderDriven);
	public void onError(Exception e);
}
