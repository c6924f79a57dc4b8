/*
 * Stand-in for the GL utility library's renderer holder (com.serenegiant.glutils.l), written from
 * its caller (UVCSensor). The library spreads one input Surface to many output Surfaces with GL;
 * this stand-in draws nothing: it owns the input Surface (on a SurfaceTexture), keeps the outputs
 * by id, and tells the callback of each frame that reaches the input.
 */
package com.serenegiant.glutils;

import android.graphics.SurfaceTexture;
import android.util.SparseArray;
import android.view.Surface;

public class l implements a_2 {
	private final k callback;
	private final SparseArray<Surface> outputs = new SparseArray<>();
	private SurfaceTexture texture;
	private Surface input;

	public l(final int width, final int height, final k callback) {
		this.callback = callback;
		texture = new SurfaceTexture(0);
		texture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
				callback.a();
			}
		});
		a(width, height);
		input = new Surface(texture);
		callback.a(input);
	}

	/** The input Surface. */
	public synchronized Surface d() {
		return input;
	}

	/** Sets the size of the input. */
	@Override
	public synchronized void a(final int width, final int height) {
		if (texture != null) {
			texture.setDefaultBufferSize(width, height);
		}
	}

	/** Adds an output Surface under id; isRecording and maxFps are the output's role and rate cap. */
	public synchronized void a(final int id, final Surface surface, final boolean isRecording, final int maxFps) {
		outputs.put(id, surface);
	}

	/** Removes the output of id. */
	public synchronized void a(final int id) {
		outputs.remove(id);
	}

	/** The number of outputs. */
	public synchronized int c() {
		return outputs.size();
	}

	@Override
	public void f() {
		final boolean wasOpen;
		synchronized (this) {
			wasOpen = texture != null;
			outputs.clear();
			if (wasOpen) {
				input.release();
				texture.release();
				input = null;
				texture = null;
			}
		}
		if (wasOpen) {
			callback.b();
		}
	}
}
