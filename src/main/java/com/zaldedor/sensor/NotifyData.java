/*
 * Runnable that forwards itself to a sensor's notifyData, holding the sensor only weakly so a
 * pending notification does not keep it alive.
 */
package com.zaldedor.sensor;

import android.util.Log;

import java.lang.ref.WeakReference;

public class NotifyData implements Runnable {
	private static final String TAG = FrameData.class.getSimpleName();

	public final String name;
	public String label;
	public boolean sent;

	private final WeakReference<IBaseSensor> sensorRef;

	public NotifyData(final IBaseSensor sensor, final String name) {
		this.name = name;
		sensorRef = new WeakReference<IBaseSensor>(sensor);
	}

	@Override
	public void run() {
		// Logs a warning when sent is false but still delivers; nothing happens once the sensor is
		// collected.
		if (!sent) {
			Log.w(TAG, "failed to send");
		}
		final IBaseSensor sensor = sensorRef.get();
		if (sensor != null) {
			try {
				sensor.notifyData(this);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
	}

}
