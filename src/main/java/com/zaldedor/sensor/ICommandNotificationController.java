package com.zaldedor.sensor;

/**
 * A controller that also tracks sensors and reports its command port, notify port and sensor count.
 */
public interface ICommandNotificationController extends IController {

	/**
	 * Add sensor 
	 */
	void addSensor(final IBaseSensor sensor);

	/**
	 * Remove sensor
	 */
	void removeSensor(final IBaseSensor sensor);
	
	int getCommandPort();

	int getSensorCount();

	int getNotifyPort();

}
