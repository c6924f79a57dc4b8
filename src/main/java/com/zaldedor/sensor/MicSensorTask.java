/*
 * Runnable whose run releases the StreamHandle given to its constructor, so that release can be
 * handed to another thread.
 */
package com.zaldedor.sensor;

import data.audio.stream.StreamHandle;

public final class MicSensorTask implements Runnable  {
	private final StreamHandle source;
	public MicSensorTask(final StreamHandle source) {
		this.source = source;
	}
	@Override
	public final void run() {
		this.source.release();
	}
}
