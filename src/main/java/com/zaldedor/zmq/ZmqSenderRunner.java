/*
 * Narrows the controller to T in the constructor and requires subclasses to expose a
 * ZmqSenderHandler.
 */
package com.zaldedor.zmq;

import com.zaldedor.sensor.IController;

public abstract class ZmqSenderRunner<T extends IController> extends ZmqRunner<T> {

	public ZmqSenderRunner (final T controller, final ZmqContext context) {
		super(controller, context);
	}
	
	public abstract ZmqSenderHandler getHandler();
		
}
