package com.zaldedor.sensor;

/**
 * A controller that also tracks sensors and reports pending, success and error counts.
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
	
	int getPendingCount();

	int getSuccessCount();

	int getErrorCount();

}
