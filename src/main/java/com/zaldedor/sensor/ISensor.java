/*
 * Extends IBaseSensor with readiness and support queries, recording and streaming state, a capture
 * start that takes a start time, a timestamp anchor and a target DocumentFile, sync, reset and PTS
 * offset with drift, and boolean options set by key.
 */
package com.zaldedor.sensor;

import androidx.documentfile.provider.DocumentFile;

import com.zaldedor.exceptions.RecordingException;

public interface ISensor extends IBaseSensor {
	
	boolean isReady();

	boolean isSupported();

	boolean isRecording();

	long getTimestamp();

	void startCapture(final long startedMs, final long tsAnchor, final DocumentFile recording) throws RecordingException;

	void stopRecording();

	/**
	 * Set recording status
	 */
	void setRecording(boolean recording);

	void onSync();

	void onReset();

	void setPtsOffset(double ptsOffset, final double drift);

	DeviceInfo getDeviceInfo();

	void startRecording();

	boolean isStreaming();

	/**
	 * Enable or disable option
	 */
	void setOption(final int key, final boolean value);


	/**
	 * Check if this sensor is active or not
	 */
	boolean isActive();
}
