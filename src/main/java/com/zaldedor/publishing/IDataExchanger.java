/*
 * Lifecycle contract for data exchange: implementers are started, stopped and finally released.
 */
package com.zaldedor.publishing;

public interface IDataExchanger {
	public void start();
	public void stop();
	public void release();
}
