/*
 * Full sensor listener: lifecycle events (start, stop, pause, resume, release, failure), recording
 * and streaming start and stop, and per-controller reports of dropped frames and of data written
 * to a DocumentFile. SimpleSensorCallback implements every method as a no-op except onSensorError,
 * so subclasses such as IMUSensor.SimpleIMUCallback override only what they need.
 */
package com.zaldedor.sensor;

import androidx.documentfile.provider.DocumentFile;

import android.util.Log;

public interface ISensorCallback extends IBaseSensorCallback {
    /**
     * called when started capturing sensor events
     */
	void onSensorStarted(ISensor sensor);

	/**
	 * called when sensor(s) were stopped
	 */
	void onSensorStopped(ISensor sensor);

	/**
	 * occurrence of pause event
	 */
	void onSensorPaused(final ISensor sensor);

	/**
	 * occurrence of resume event
	 */
	void onSensorResumed(final ISensor sensor);

	void onRecordingStarted(ISensor sensor);

	void onRecordingStopped(ISensor sensor);

	void onStreamingStarted(ISensor sensor);

	void onStreamingStopped(ISensor sensor);

	/**
	 * called when sensor release
	 */
	void onSensorReleased(ISensor sensor);

	/**
	 * called if an error has occurred
	 */
	void onSensorFailed(ISensor sensor);
	
	/**
	 * The controllerId argument says which controller is reporting, so one listener can follow
	 * several controllers.
	 */
	void onFrameDropped(int controllerId, final ISensor sensor, long count);

	/**
	 * Reports one write to the given recording, with the requested size, the result and a running
	 * call count.
	 */
	void onDataWritten(int controllerId,
                       final ISensor sensor,
                       final DocumentFile recording,
                       final long reqWriteSize,
                       final long result,
                       final long callCount);

	/**
	 * A concrete class, not abstract, so it can be created directly as a listener that ignores
	 * every event.
	 */
	class SimpleSensorCallback implements ISensorCallback {
		private static final String TAG = SimpleSensorCallback.class.getSimpleName();

		@Override
		public void onFrameDropped(int controllerId, ISensor sensor, final long count) {
		}

		@Override
		public void onDataWritten(int controllerId, ISensor sensor, DocumentFile recording,
						final long reqWriteSize, final long result, final long callCount) {
		}

		@Override
		public void onSensorAttached(IBaseSensor sensor) {
		}

		@Override
		public void onSensorStatus(IBaseSensor sensor, int sensorStatus, int oldStatus, int errorCode) {
		}

		@Override
		public void onSensorStarted(ISensor sensor) {}

		@Override
		public boolean onSensorError(IBaseSensor sensor, Throwable t) {
			// Logs the throwable under this class's tag and returns false for every error.
			Log.w(TAG, t);
			return false;
		}

		@Override
		public void onSensorStopped(ISensor sensor) {
		}

		@Override
		public void onSensorPaused(final ISensor sensor) {
		}

		@Override
		public void onSensorResumed(final ISensor sensor) {
		}

		@Override
		public void onRecordingStarted(final ISensor sensor) {
		}

		@Override
		public void onRecordingStopped(final ISensor sensor) {
		}

		@Override
		public void onStreamingStarted(final ISensor sensor) {
		}

		@Override
		public void onStreamingStopped(final ISensor sensor) {
		}

		@Override
		public void onSensorReleased(ISensor sensor) {
		}

		@Override
		public void onSensorFailed(ISensor sensor) {
			
		}
		
	}
}
