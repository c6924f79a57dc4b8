/*
 * Abstract base sensor saver in which getInfo and resetLastException are unsupported; each throws
 * NullPointerException when called.
 */
package com.serenegiant.media;

import com.zaldedor.sensor.ISensorSaver;
import com.zaldedor.sensor.RecordingInfo;

public abstract class StubSensorSaver implements ISensorSaver {

	@Override
	public RecordingInfo getInfo() {
		throw new NullPointerException();
	}

	@Override
	public Exception resetLastException() {
		throw new NullPointerException();
	}
}
