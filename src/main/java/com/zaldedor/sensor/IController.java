/*
 * Contract for a named controller that takes a configuration object, can wake waiters, and can be
 * released.
 */
package com.zaldedor.sensor;

public interface IController {
	/**
	 * Name of the controller
	 */
	String getName();
	
	void setConfig(final Object config);
	
	boolean isActive();
	
	void wakeWaiters();

	boolean isRunning();
	
	void release();

}
