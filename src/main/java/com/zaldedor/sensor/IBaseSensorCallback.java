package com.zaldedor.sensor;

/**
 * Listener for attach, status-change and error events. SimpleSensorCallback answers onSensorError
 * by logging and returning false.
 */
public interface IBaseSensorCallback {
	/**
	 * callback invoked when SensorDevice is added
	 */
	public void onSensorAttached(IBaseSensor sensor);
	
	/**
	 * issued when a change in state change is triggered
	 */
	public void onSensorStatus(final IBaseSensor sensor,
			final int sensorStatus, final int oldStatus, final int errorCode);

	/**
	 * issued when a sensor throws an exception
	 */
	public boolean onSensorError(final IBaseSensor sensor, final Throwable t);

}
