package com.zaldedor.sensor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common contract for every sensor: identity, callbacks, controllers, configuration, lifecycle and
 * JSON reporting.
 */
public interface IBaseSensor {
	/**
	 * Get sensor name
	 *
	 * @return name of this sensor.
	 */
	public String getName();
	
	public void setPorts(int commandPort, int notifyPort);
	
	/**
	 * Add a {@link IBaseSensorCallback} instance.
	 */
	public void addCallback(IBaseSensorCallback callback);
	
	/**
	 * Remove the specific {@link IBaseSensorCallback} instance.
	 */
	public void removeCallback(IBaseSensorCallback callback);
	
	public void applyConfig(JSONObject config);
	
	public void addController(IController controller);
	
	public void attachController(IController controller, int requestType);
	
	public void setNotificationController(ICommandNotificationController controller);
	
	public void prepare();
	
	public boolean isConnected();
	
	public SensorType getType();
	
	public int getPriority();
	
	/**
	 * Both JSON getters may throw JSONException while building the object.
	 */
	public JSONObject getInfoJson() throws JSONException;
	
	public JSONObject getStateJson() throws JSONException;
	
	/**
	 * Pause capturing events
	 */
	public void pause();
	
	/**
	 * Check if event is paused
	 */
	public boolean isPaused();
	
	/**
	 * Takes the new status, an error code and the cause; each implementation decides what the
	 * boolean result means.
	 */
	boolean reportError(final int sensorStatus, final int errorCode, final Exception errorCause);
	
	public void release();
	
	SensorStatus getStatus();
	
	void notifyData(final NotifyData data);
}
