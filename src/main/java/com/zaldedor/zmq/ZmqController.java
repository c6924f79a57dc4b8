/*
 * Gives each controller a name and a type, and calls the subclass's initialize hook from the
 * constructor. Because of that, initialize runs before the subclass's own field initializers and
 * constructor body.
 */
package com.zaldedor.zmq;

import android.text.TextUtils;

import com.zaldedor.sensor.IController;

import java.util.Locale;
import java.util.UUID;

/**
 * Base for controllers whose running flag and lock are shared with their worker threads. Threads
 * waiting on lock are woken by wakeWaiters.
 */
public abstract class ZmqController implements IController {

	protected final Object lock = new Object();
	protected volatile boolean running;
	private final String name;
	protected final int type;
	
	public ZmqController(final ZmqContext context, final int type) {
		this(context, UUID.randomUUID().toString(), type);
	}
	
	public ZmqController(final ZmqContext context, final String name, final int type) {
		// A null or empty name is replaced by a random UUID string, so getName never returns an
		// empty name.
		this.name = TextUtils.isEmpty(name) ? UUID.randomUUID().toString() : name;
		this.type = type;
		initialize(context);
	}

	@Override
	public String getName() {
		return name;
	}

	protected abstract void initialize(ZmqContext context);
	
	@Override
	public boolean isActive() {
		return running;
	}

	@Override
	public void wakeWaiters() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
	}
	
	/**
	 * Throws IllegalStateException whenever running is false. The flag is read under the same lock
	 * that wakeWaiters notifies on.
	 */
	protected void checkReleased() {
		synchronized (lock) {
			if (!running) {
				throw new IllegalStateException("already released");
			}
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void release() {
		// nothing to do here
	}

	@Override
	public String toString() {
		// Formats the simple class name and the hash code as eight hex digits; a hash of 255
		// prints as Name@000000ff.
		return String.format(Locale.US,
				"%s@%08x",
				getClass().getSimpleName(), hashCode());
	}

}
